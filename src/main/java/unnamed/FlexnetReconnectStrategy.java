/*
 * A strategy used while waiting to reconnect to a license server; the base class receives a name,
 * the shared state and two licensing methods. When the server comes back it asks for a floating
 * license again and tells the user only if that succeeds. An InvalidLicenseException during that
 * attempt is ignored, and losing the server triggers no action here.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;

public class FlexnetReconnectStrategy extends AbstractLicenseStrategy {
    FlexnetReconnectStrategy(LicenseState context) {
        super("FLEXnet", context, LicensingMethod.Geneious_waiting_for_flexnet, LicensingMethod.Flexnet_server);
    }

    @Override
    protected boolean isPersistent() {
        return false;
    }

    @Override
    protected void onServerRestored() {
        try {
            // The information dialog appears only when this call returns true; a false result
            // stays silent.
            if (GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(true)) {
                String message = "Connection with the license server has been re-established.  " +
                        "You have regained your floating license";
                Dialogs.showMessageDialog(message, "Connection Re-established", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        catch(InvalidLicenseException e) {
            // nothing to do here
        }
    }

    @Override
    protected void onServerLost() {
    }
}
