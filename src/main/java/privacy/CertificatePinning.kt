package privacy

/**
 * Pin set for the privacy hosts. None is configured, so loading finds nothing and
 * PrivacyNetworkClient.applyPinning fails the request while pinning is switched on.
 */
internal object CertificatePinning {
    fun load() {}
}
