/*
 * Reports whether the installer runs on Windows; the context and screen it receives are not read.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_79 extends Script {
    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception
{
    return Util.isWindows();
}
    protected Object evaluate(Object[] argv) throws Exception {
        // Argument order is fixed: the context at index 0, the screen at index 1.
        return PrimitiveWrapper.wrap(eval((InstallerContext) argv[0], (InstallerScreen) argv[1]));
    }
}
