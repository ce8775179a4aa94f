/*
 * Runs one desktop signing session for a PDF on the Swing event thread, with the network, file and
 * signing steps on a worker thread so the progress dialog stays live. It parses the launch
 * argument, takes a per-session lock, fetches the session details from the server and asks the
 * user to confirm the request. It then downloads the PDF into a fresh temp directory and checks
 * its SHA-256 against the session's expected value. After normalizing the file, it lets the user
 * place the signature and pick a Windows certificate, then signs and uploads the result. Every
 * failure or cancellation is shown in a dialog and, once the API client exists, reported to the
 * server; the finally block always deletes the temp files, releases the lock and disposes the
 * frame.
 */
package com.zenrelor.signagent;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class Main {

    static final String VERSION = "1.0.8";

    private Main() {
    }

    public static void main(String[] args) {
        System.setProperty("file.encoding", "UTF-8");
        // The version check runs before any Swing work, so --version prints and exits without
        // creating a window; any other argument count falls through to run.
        if (args.length == 1 && "--version".equals(args[0])) {
            System.out.println("Zenrelor Sign Agent " + VERSION);
            return;
        }
        // All UI work, including the blocking JOptionPane dialogs in run, happens on the event
        // dispatch thread; only the slow steps are handed to offEventThread.
        SwingUtilities.invokeLater(() -> run(args));
    }

    private static void run(String[] args) {
        // These labels apply to every JOptionPane shown below.
        UIManager.put("OptionPane.okButtonText", "Aceptar");
        UIManager.put("OptionPane.cancelButtonText", "Cancelar");
        JFrame frame = new JFrame("Zenrelor Sign Agent");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImage(new IconFactory().icon());
        // An undecorated 1x1 frame centred on screen gives the dialogs a visible owner without
        // showing a real window; it is disposed in the finally block.
        frame.setUndecorated(true);
        frame.setSize(1, 1);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // These are declared outside the try so the catch and finally blocks can tell which steps
        // ran; null means that resource was never created.
        HttpApiClient api = null;
        AgentSessionLock lock = null;
        Path tempDir = null;
        try {
            // A missing launch argument reaches the user through the generic error handler as this
            // message.
            if (args.length < 1) {
                throw new IllegalArgumentException("Abra el firmador desde el botón del Sistema de Auditoría.");
            }
            AgentLaunch launch = AgentLaunch.parse(args[0]);
            // Only the first eight characters of the session id are logged, so a 32-character id
            // appears as its 8-character prefix; shorter ids are logged whole.
            AgentLog.info("Inicio de sesión " + launch.sessionId.substring(0, Math.min(8, launch.sessionId.length())) + " en " + URI.create(launch.serverBase).getHost());
            // The lock is taken before any server call and is released only in finally.
            lock = AgentSessionLock.acquire(launch.sessionId);
            api = new HttpApiClient(launch);
            // A final name for the lambdas below, which cannot capture api.
            HttpApiClient client = api;
            ProgressDialog progress = new ProgressDialog(frame);
            progress.showMessage("Validando la sesión de firma…");
            SessionData session = offEventThread(client::fetchSession);
            // Shows the host, document, optional case code and signature position (for example
            // "Firma: 2 de 3") so the user can recognise the requesting system; any answer but OK
            // aborts as a cancellation.
            if (JOptionPane.showConfirmDialog(frame, "El sistema " + URI.create(launch.serverBase).getHost() + " solicita una firma digital.\n\nDocumento: " + session.documentTitle + "\n" + (session.complaintCode.isBlank() ? "" : "Expediente: " + session.complaintCode + "\n") + "Firmante esperado: " + session.signerName + "\nFirma: " + session.signatureOrder + " de " + session.signatureTotal + "\n\nConfirme que reconoce este sistema antes de continuar.", "Confirmar solicitud", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                throw new UserCancelledException("La firma fue cancelada por el usuario.");
            }
            // A unique directory per run holds the downloaded, normalized and signed files, so
            // deleteTree can remove them all at the end.
            tempDir = Files.createTempDirectory("zenrelor-sign-");
            Path originalPdf = tempDir.resolve("documento_entrada.pdf");
            Path signedPdf = tempDir.resolve("documento_firmado.pdf");
            progress.showMessage("Descargando y verificando el PDF…");
            offEventThread(() -> client.download(session, originalPdf));
            // The downloaded bytes must match the SHA-256 recorded by the server, compared
            // case-insensitively, before anything is shown or signed.
            String actualSha = offEventThread(() -> Hashing.sha256(originalPdf));
            if (!actualSha.equalsIgnoreCase(session.expectedSha256)) {
                throw new SecurityException("La huella del PDF recibido no coincide con la registrada por el sistema.");
            }
            // The progress dialog is closed before the interactive placement step; a new one is
            // created afterwards because close disposes it.
            progress.close();
            // This returns the original path unchanged when the PDF is encrypted or already
            // signed.
            Path signablePdf = PdfNormalizer.normalizeIfUnsigned(originalPdf);
            SignaturePlacement placement = PdfPlacementDialog.select(frame, signablePdf, session);
            if (placement == null) {
                throw new UserCancelledException("La firma fue cancelada por el usuario.");
            }
            progress = new ProgressDialog(frame);
            progress.showMessage("Leyendo los certificados disponibles en Windows…");
            // Certificates are filtered by the session's signer identification; an empty list
            // aborts with instructions about the card.
            List<CertificateChoice> certificates = offEventThread(() -> new WindowsCertificateStore().listSigningCertificates(session.signerIdentification));
            if (certificates.isEmpty()) {
                throw new IllegalStateException("No se encontró un certificado vigente con llave privada. Verifique que la tarjeta esté insertada y que Windows la reconozca.");
            }
            // A single match is used without asking; null means the picker was dismissed.
            CertificateChoice selected = selectCertificate(frame, certificates, session);
            if (selected == null) {
                throw new UserCancelledException("La firma fue cancelada por el usuario.");
            }
            // Logs the provider and key type to help diagnose card failures; no key material is
            // written.
            AgentLog.info("Certificado seleccionado: proveedor=" + selected.providerName()
                    + ", algoritmo=" + selected.privateKey().getAlgorithm()
                    + ", clase=" + selected.privateKey().getClass().getName());
            int confirm = JOptionPane.showConfirmDialog(frame, "Se utilizará el certificado:\n\n" + selected.commonName() + "\nSerie: " + selected.serialHex() + "\nVence: " + selected.certificate().getNotAfter() + "\n\nLa firma visible se colocará en la página " + placement.page + ".\nAl continuar, el componente de la tarjeta solicitará el PIN.\nEl PIN nunca se envía al Sistema de Auditoría.", "Firmar documento", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.OK_OPTION) {
                throw new UserCancelledException("La firma fue cancelada por el usuario.");
            }
            progress.showMessage("Firmando con la tarjeta. Atienda la solicitud de PIN de Windows…");
            // The card component prompts for the PIN during this call; the result carries the
            // signature count sent with the upload.
            PdfSigner.Result signed = offEventThread(() -> new PdfSigner().sign(signablePdf, signedPdf, session, placement, selected));
            // An output no larger than half the input is treated as truncated; for example, a
            // 400000-byte input needs a signed file above 200000 bytes.
            if (Files.size(signedPdf) <= Files.size(signablePdf) / 2L) {
                throw new IllegalStateException("El PDF firmado parece incompleto.");
            }
            progress.showMessage("Devolviendo el PDF firmado al Sistema de Auditoría…");
            Map<String, String> response = offEventThread(() -> client.upload(session, signedPdf, selected, signed.signatureCount));
            progress.close();
            AgentLog.info("Firma completada e incorporada correctamente.");
            // A blank total drops the " de N" suffix, so the text reads either "Firmas
            // completadas: 2 de 3" or just "Firmas completadas: 2".
            JOptionPane.showMessageDialog(frame, response.getOrDefault("message", "Firma incorporada correctamente.") + "\n\nFirmas completadas: " + response.getOrDefault("completed", "") + (response.getOrDefault("total", "").isBlank() ? "" : " de " + response.get("total")), "Firma completada", JOptionPane.INFORMATION_MESSAGE);
            // The browser opens only when a return URL was provided and the platform supports
            // Desktop.
            if (!session.returnUrl.isBlank() && Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(URI.create(session.returnUrl));
                } catch (Exception returnException) {
                    // The signature was uploaded; returning to the system is only a convenience.
                }
            }
        } catch (UserCancelledException cancelled) {
            // A cancellation is logged at info level and reported to the server with its own
            // message, not handled as an error.
            AgentLog.info(cancelled.getMessage());
            if (api != null) {
                api.reportError(cancelled.getMessage());
            }
            JOptionPane.showMessageDialog(frame, cancelled.getMessage(), "Firma cancelada", JOptionPane.INFORMATION_MESSAGE);
        } catch (Throwable error) {
            AgentLog.error("Error durante la firma", error);
            String message = friendlyMessage(error);
            if (api != null) {
                api.reportError(message);
            }
            JOptionPane.showMessageDialog(frame, message, "No fue posible firmar", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Cleanup order is the files first, then the session lock, then the invisible owner
            // frame.
            if (tempDir != null) {
                deleteTree(tempDir);
            }
            if (lock != null) {
                lock.close();
            }
            frame.dispose();
        }
    }

    /**
     * Runs a slow step on a worker thread while the event thread keeps dispatching events in a
     * secondary loop, so dialogs repaint; the step's result is returned and its exception or
     * error is rethrown here unchanged.
     */
    private static <T> T offEventThread(Callable<T> step) throws Exception {
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        FutureTask<T> task = new FutureTask<>(step);
        new Thread(() -> {
            task.run();
            loop.exit();
        }, "zenrelor-sign-worker").start();
        loop.enter();
        try {
            return task.get();
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof Error) {
                throw (Error) failed.getCause();
            }
            throw (Exception) failed.getCause();
        }
    }

    /**
     * Returns the only certificate without a dialog. Otherwise it shows a list preselected on the
     * first entry, labelled by each choice's toString, and returns null if the user cancels.
     */
    private static CertificateChoice selectCertificate(Component parent, List<CertificateChoice> certificates, SessionData session) {
        if (certificates.size() == 1) {
            return certificates.get(0);
        }
        Object selected = JOptionPane.showInputDialog(parent, "Seleccione el certificado asociado a " + session.signerName + ":", "Certificado de firma", JOptionPane.QUESTION_MESSAGE, null, certificates.toArray(), certificates.get(0));
        return selected instanceof CertificateChoice ? (CertificateChoice) selected : null;
    }

    /**
     * Builds a Spanish message from the text of the deepest cause; the loop stops at a cause that
     * points to itself. When the root has no text, it falls back to the outer exception's simple
     * class name, and it returns the raw text when no known pattern matches.
     */
    private static String friendlyMessage(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        if (message == null || message.isBlank()) {
            message = error.getClass().getSimpleName();
        }
        // Matching uses case-insensitive substrings in English and Spanish and runs in order, so a
        // message that mentions both cancellation and "private key" counts as a cancellation.
        String lower = message.toLowerCase();
        if (lower.contains("user cancelled") || lower.contains("cancelled by user") || lower.contains("scard_w_cancelled")) {
            return "La operación fue cancelada en el componente de la tarjeta.";
        }
        if (lower.contains("0x80070057") || lower.contains("invalid parameter")
                || lower.contains("parámetro no es correcto")) {
            return "El proveedor criptográfico de Windows rechazó la operación de firma (0x80070057). El agente "
                    + "utiliza directamente SunMSCAPI. Instale la versión 1.0.8 y vuelva a intentarlo.";
        }
        if (lower.contains("bad key") || lower.contains("keyset") || lower.contains("private key")) {
            return "No fue posible utilizar la llave privada de la tarjeta. Verifique el lector, el certificado y el PIN.";
        }
        return message;
    }

    /**
     * Deletes the deepest paths first (name count, reversed) so each directory is empty before its
     * own delete. Every error is swallowed so cleanup never replaces the outcome already shown.
     */
    private static void deleteTree(Path root) {
        try {
            if (!Files.exists(root)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted(Comparator.<Path>comparingInt(Path::getNameCount).reversed())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (Exception ignored) {
                            }
                        });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the 32x32 window icon at runtime, a rounded blue square with a white check mark, so no
     * image resource is needed.
     */
    private static final class IconFactory {
        Image icon() {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(31, 78, 121));
            g.fillRoundRect(2, 2, 28, 28, 7, 7);
            g.setColor(java.awt.Color.WHITE);
            g.setStroke(new java.awt.BasicStroke(3f));
            g.drawLine(9, 16, 14, 21);
            g.drawLine(14, 21, 24, 10);
            g.dispose();
            return image;
        }
    }

    /**
     * The dialog is non-modal, so showMessage returns at once and it repaints while the work runs
     * in offEventThread; the user cannot close it.
     */
    private static final class ProgressDialog {
        private final JDialog dialog;
        private final JLabel label;

        ProgressDialog(JFrame parent) {
            this.dialog = new JDialog(parent, "Zenrelor Sign Agent", false);
            this.label = new JLabel(" ");
            label.setBorder(javax.swing.BorderFactory.createEmptyBorder(16, 20, 16, 20));
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            JPanel panel = new JPanel(new java.awt.BorderLayout(8, 8));
            panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(label, java.awt.BorderLayout.CENTER);
            panel.add(bar, java.awt.BorderLayout.SOUTH);
            dialog.setContentPane(panel);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setSize(520, 120);
            dialog.setLocationRelativeTo(parent);
        }

        /**
         * Can be called repeatedly to update the text; the dialog becomes visible on first use and
         * is brought forward each time.
         */
        void showMessage(String message) {
            label.setText(message);
            if (!dialog.isVisible()) {
                dialog.setVisible(true);
            }
            dialog.toFront();
        }

        /**
         * Disposes the dialog, so showing progress again needs a new ProgressDialog.
         */
        void close() {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * A checked exception that routes user cancellations to their own catch block, separate from
     * real errors.
     */
    private static final class UserCancelledException extends Exception {
        UserCancelledException(String message) {
            super(message);
        }
    }
}
