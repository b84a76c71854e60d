// Stand-in for the Shadowfax comet push client (an outside SDK that no registry serves): only the
// members that the phoenix CometManager calls. No comet server is reached, so no message arrives.
package com.quatador.mobile.shadowfax.comet;

import java.util.Set;

public class Registration {
    public void subscribe(Set<String> categories, IRegisterOperationListener listener) {
    }
}
