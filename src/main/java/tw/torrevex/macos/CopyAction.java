/*
 * Overrides a() to pass an empty string to SWT's Program.launch.
 */
package tw.torrevex.macos;

import org.eclipse.swt.program.Program;

final class CopyAction extends org.mihalis.opal.utils.g {
    @Override
    public final void a() {
        String text = "";
        Program.launch("", null);
    }
}
