// Stand-in for the Shadowfax comet push client (an outside SDK that no registry serves): only the
// members that the phoenix CometManager calls. No comet server is reached, so no message arrives.
package com.quatador.mobile.shadowfax.comet;

public interface IRegisterOperationListener {
    void onComplete(RegisterOperationContext context, Registration registration);
}
