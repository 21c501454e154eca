import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Like the admin check, but also requires that os.arch is not "x86"; note that "i386" still passes
 * here.
 */
public class I4jScript_Internal_78 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception
{
    //Skip this action if we are not running in admin mode or on a 32bit CPU
    if (!(Util.isWindows() && Util.isAdminUser() && !System.getProperty("os.arch").equals("x86"))) {
        return false;
    }
    return true;

}
    protected Object evaluate(Object[] argv) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) argv[0], (InstallAction) argv[1]));
    }
}
