/*
 * STAND-IN start for runs on this Linux machine, not part of the agent. The run names Windows in
 * -Dos.name for the agent's own check, but the JDK sets up its fonts and its socket options from
 * that name too and fails under a Windows name. So this start sets the toolkit, a font and the
 * socket options up under the machine's own name first, then restores the Windows name and hands
 * the arguments to Main.main. The SunMSCAPI stand-in comes from the security properties file (see
 * SunMSCAPIStandIn).
 */

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;

import com.zenrelor.signagent.Main;

public final class WindowsStandIn {
    public static void main(String[] args) {
        String windowsName = System.getProperty("os.name");
        System.setProperty("os.name", "Linux");
        Toolkit.getDefaultToolkit();
        new Font("Serif", Font.PLAIN, 12).createGlyphVector(new FontRenderContext(null, true, true), "Firma");
        jdk.net.ExtendedSocketOptions.TCP_KEEPIDLE.name();
        System.setProperty("os.name", windowsName);
        Main.main(args);
    }
}
