/*
 * Reports whether the installer runs on Linux, ignoring the context and screen it receives.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_80 extends Script {
    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception
{
    return Util.isLinux();
}
    protected Object evaluate(Object[] argv) throws Exception {
        // A shorter argv or wrong types make this line throw before Util is queried.
        return PrimitiveWrapper.wrap(eval((InstallerContext) argv[0], (InstallerScreen) argv[1]));
    }
}
