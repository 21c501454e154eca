/*
 * Returns true only for a non-admin user on Windows; evaluate casts argv and passes eval's result
 * back through PrimitiveWrapper.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_73 extends Script {
    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception
{
    //True only for a non-admin user on Windows
    if (Util.isWindows() && !Util.isAdminUser()) {
        return true;
    }
    // Reached both on other systems and for Windows admins.
    return false;

}
    protected Object evaluate(Object[] argv) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) argv[0], (InstallerScreen) argv[1]));
    }
}
