/*
 * Returns true only for an admin user on Windows; evaluate casts argv and passes eval's result
 * back through PrimitiveWrapper.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_77 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception
{
    //Skip this action if we are not running in admin mode
    if (!(Util.isWindows() && Util.isAdminUser())) {
        // Any non-Windows system lands here, whatever the user's rights.
        return false;
    }
    return true;

}
    protected Object evaluate(Object[] argv) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) argv[0], (InstallAction) argv[1]));
    }
}
