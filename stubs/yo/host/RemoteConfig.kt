// Stand-in for the remote config service, which is not rebuilt here: off unless set.
package yo.host

class RemoteConfig {
    var isEnabled = false
}
