package privacy;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The account a consent query, consent record or privacy link is for: its GUID, and the headers
 * that authenticate it to the privacy servers. Either may be null.
 */
public interface PrivacyAccount {

    @Nullable
    String getGuid();

    @Nullable
    Map<String, String> getBearerHeaders();
}
