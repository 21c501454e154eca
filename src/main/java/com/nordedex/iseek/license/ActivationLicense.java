package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationDetails;
import com.nordedex.activation.ActivationQuery;

import java.text.ParseException;
import java.util.Date;

/**
 * A license read from an activation, parsing the vendor string to discover the licence details.
 * <p/>
 * The vendor string is parsed on construction of this class.
 */
public class ActivationLicense extends VendorStringLicense
{
    private final String key;
    private final ActivationDetails dates;

    /**
     * The constructor
     *
     * @param flexNetLicense The stored activation
     * @throws InvalidLicenseException if there is something wrong with the license
     */
    public ActivationLicense(ActivationQuery.ActivationEntry flexNetLicense) throws InvalidLicenseException
    {

        try
        {
            // A ParseException from either parser is wrapped, so callers only see
            // InvalidLicenseException.
            dates = new ActivationDetails(flexNetLicense.getText());
            vendorStringData = new VendorStringData(dates.vendorString);
            // getKey returns this value even though hasKey always reports false.
            key = flexNetLicense.getActivationId();
        }
        catch (ParseException e)
        {
            throw new InvalidLicenseException(e);
        }
    }

    /**
     * @return The license ID which can be used by support staff to locate this license.  May be null if there isn't one.
     */
    @Override
    public String getKey()
    {
        return key;
    }

    /**
     * @return -1 if not set.  Otherwise returns the Geneious version that this license was upgraded for.
     */
    @Override
    public int getUltraVersion()
    {
        // A non-numeric ultraVersion makes parseInt throw NumberFormatException to the caller.
        return dates.ultraVersion == null ? -1 : adjustUltraVersionForPostR11(Integer.parseInt(dates.ultraVersion));
    }

    /**
     * @return The date this license will expire.
     */
    @Override
    public Date getExpiryDate()
    {
        return dates.expiryDate;
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return dates.getUpgradeEligibilityExpiry();
    }

    @Override
    Date getIssueDate() {
        return dates.issueDate;
    }

    @Override
    protected Date getDateBecomesUsable() {
        return dates.usableDate;
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    public boolean checkIn() {
        return true;
    }

    /**
     * Floating licenses do not block the use of Geneious sessions on a single computer and checkin license when changing days.
     *
     * @return true if the license will block multiple sessions on a single machine and persist over midnight.
     */
    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return false;  //TODO: is this true?
    }

    @Override
    boolean isUsingLicenseServer() {
        return false;
    }
}
