/*
 * Negates a match of os.arch against i386 and x86; neither the context nor the action is read.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.util.Arrays;

public class I4jScript_Internal_76 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception
{
    // For example amd64 gives true, and so does a missing property, since contains(null) is false.
    return !Arrays.asList("i386", "x86").contains(System.getProperty("os.arch"));
}
    protected Object evaluate(Object[] argv) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) argv[0], (InstallAction) argv[1]));
    }
}
