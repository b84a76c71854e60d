// Stand-in for the Shadowfax comet push client (an outside SDK that no registry serves): only the
// members that the phoenix CometManager calls. No comet server is reached, so no message arrives.
package com.quatador.mobile.shadowfax.comet;

public class NotificationService {
    public static NotificationService getInstance(String producerId, String producerKey) {
        return new NotificationService();
    }

    /** Registration succeeds at once. */
    public void register(UserCookie cookie, MessageType type, IRegisterOperationListener listener,
            ICookiesExpired cookiesExpired, boolean useNewEndpoint) {
        listener.onComplete(new RegisterOperationContext(), new Registration());
    }

    public void listenToRegistration(Registration registration, IRegistrationMessageListener listener) {
    }
}
