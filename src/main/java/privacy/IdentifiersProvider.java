package privacy;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A client registered with PrivacyManager. Its identifiers are merged into the params of every
 * privacy link request.
 */
public interface IdentifiersProvider {

    @Nullable
    Map<String, String> getIdentifiers();
}
