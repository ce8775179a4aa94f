/*
 * Shows a modal dialog in which the user drags a rectangle on a rendered PDF page to choose where
 * a visible signature goes, and returns that page and rectangle in PDF user space. select loads
 * the document, Selector builds the window and handles paging, zoom and confirmation, and
 * PagePanel draws the page image and converts between image pixels and PDF points using the crop
 * box and rotation. Every re-render clears the pixel selection, so Selector first turns it into a
 * placement in PDF terms and reapplies it afterwards. A placement saved in the session pre-fills
 * its page.
 */
package com.zenrelor.signagent;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

final class PdfPlacementDialog {
    private PdfPlacementDialog() {}

    /**
     * Keeps the document open until the modal dialog closes, because pages are rendered from it on
     * every page change or zoom. showDialog blocks until the dialog is disposed, so the return
     * value is the confirmed placement, or null after Cancelar or closing the window. A PDF with
     * no pages fails before any window appears.
     */
    static SignaturePlacement select(Component parent, Path pdf, SessionData session) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            @SuppressWarnings("unchecked")
            List<PDPage> pages = doc.getDocumentCatalog().getAllPages();
            if (pages.isEmpty()) throw new IllegalArgumentException("El PDF no contiene páginas.");
            Selector selector = new Selector(parent, pages, session);
            selector.build();
            selector.showDialog();
            return selector.result;
        }
    }

    /**
     * pageIndex is zero-based, while SignaturePlacement.page and the session page are one-based,
     * hence the +1 wherever they meet.
     */
    static final class Selector {
        private final JDialog dialog;
        private final List<PDPage> pages;
        private final SessionData session;
        private final JLabel pageLabel = new JLabel();
        private final JLabel helpLabel = new JLabel("Arrastre con el mouse el rectángulo exacto donde debe aparecer su firma.");
        private final JLabel zoomLabel = new JLabel("100 %");
        private final PagePanel pagePanel = new PagePanel();
        private final JScrollPane scroll;
        private int pageIndex = 0;
        private float zoom = 1f;
        /**
         * Set only by confirmSelection; stays null on cancel.
         */
        private SignaturePlacement result;
        /**
         * Holds the selection in PDF coordinates across a re-render, since setPage discards the
         * pixel selection; cleared on page change and by Limpiar selección.
         */
        private SignaturePlacement retainedPlacement;

        Selector(Component parent, List<PDPage> pages, SessionData session) {
            this.pages = pages;
            this.session = session;
            Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
            // APPLICATION_MODAL is what makes setVisible in showDialog block the caller; the owner
            // is null when there is no parent.
            this.dialog = new JDialog(owner, "Zenrelor Sign Agent · Ubicación de firma", Dialog.ModalityType.APPLICATION_MODAL);
            this.scroll = new JScrollPane(pagePanel);
            scroll.getVerticalScrollBar().setUnitIncrement(28);
            scroll.getHorizontalScrollBar().setUnitIncrement(28);
        }

        void build() {
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setMinimumSize(new Dimension(900, 680));
            dialog.setSize(new Dimension(1180, 820));
            dialog.setLocationRelativeTo(dialog.getOwner());

            JPanel content = new JPanel(new BorderLayout(8, 8));
            content.setBorder(new EmptyBorder(10, 10, 10, 10));

            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
            JButton prev = new JButton("← Anterior");
            JButton next = new JButton("Siguiente →");
            JButton fitPage = new JButton("Ajustar página");
            JButton fitWidth = new JButton("Ajustar ancho");
            JButton out = new JButton("−");
            JButton in = new JButton("+");
            JButton reset = new JButton("100 %");
            JButton clear = new JButton("Limpiar selección");
            top.add(prev); top.add(next); top.add(Box.createHorizontalStrut(8)); top.add(pageLabel);
            top.add(Box.createHorizontalStrut(12)); top.add(fitPage); top.add(fitWidth);
            top.add(out); top.add(zoomLabel); top.add(in); top.add(reset); top.add(clear);

            JPanel banner = new JPanel(new BorderLayout());
            helpLabel.setBorder(new EmptyBorder(4, 4, 7, 4));
            banner.add(top, BorderLayout.NORTH);
            banner.add(helpLabel, BorderLayout.SOUTH);
            content.add(banner, BorderLayout.NORTH);
            content.add(scroll, BorderLayout.CENTER);

            JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton cancel = new JButton("Cancelar");
            JButton use = new JButton("Usar esta ubicación");
            use.setFont(use.getFont().deriveFont(Font.BOLD));
            bottom.add(cancel); bottom.add(use);
            content.add(bottom, BorderLayout.SOUTH);
            dialog.setContentPane(content);

            prev.addActionListener(e -> {
                retainCurrent();
                // retainCurrent runs before the bounds check; when the page really changes the
                // retained value is dropped so a selection never appears on another page, and at
                // the first page nothing is re-rendered.
                if (pageIndex > 0) { pageIndex--; retainedPlacement = null; renderPage(); }
            });
            next.addActionListener(e -> {
                retainCurrent();
                // Same order as Anterior; at the last page nothing changes.
                if (pageIndex + 1 < pages.size()) { pageIndex++; retainedPlacement = null; renderPage(); }
            });
            fitPage.addActionListener(e -> fit(false));
            fitWidth.addActionListener(e -> fit(true));
            // Buttons step by a factor of 1.2 within 0.35 to 3, while setZoom allows 0.25 to 4, so
            // fit can reach values the buttons cannot, and there they leave the zoom as it is
            // rather than move it the wrong way; from 1, "+" gives 1.2, then 1.44.
            out.addActionListener(e -> setZoom(Math.min(zoom, Math.max(.35f, zoom / 1.2f))));
            in.addActionListener(e -> setZoom(Math.max(zoom, Math.min(3f, zoom * 1.2f))));
            reset.addActionListener(e -> setZoom(1f));
            clear.addActionListener(e -> { retainedPlacement = null; pagePanel.clearSelection(); });
            cancel.addActionListener(e -> dialog.dispose());
            use.addActionListener(e -> confirmSelection());
            // Queued on the event thread, so it runs once the modal dialog is pumping events; fit
            // does nothing while the viewport is 120 px or smaller in either direction.
            SwingUtilities.invokeLater(() -> fit(false));
        }

        /**
         * renderPage must come first because setVisible on a modal dialog does not return until
         * the dialog closes.
         */
        void showDialog() { renderPage(); dialog.setVisible(true); }

        private void retainCurrent() {
            // A conversion error loses the selection rather than blocking navigation or zoom.
            try { retainedPlacement = currentPlacementOrNull(); }
            catch (Exception ignored) { retainedPlacement = null; }
        }

        private void setZoom(float z) {
            // Captured before the zoom changes because renderPage replaces the image; the
            // placement is then redrawn from PDF coordinates at the new scale.
            retainCurrent();
            zoom = Math.max(.25f, Math.min(4f, z));
            renderPage();
        }

        private void fit(boolean width) {
            PDPage page = pages.get(pageIndex);
            PDRectangle box = page.findCropBox();
            int rot = normRot(page.findRotation());
            // A quarter-turn rotation swaps the displayed width and height.
            float pw = rot == 90 || rot == 270 ? box.getHeight() : box.getWidth();
            float ph = rot == 90 || rot == 270 ? box.getWidth() : box.getHeight();
            Dimension vp = scroll.getViewport().getExtentSize();
            if (vp.width <= 120 || vp.height <= 120) return;
            // For a 1000×700 viewport and a 612×792 page: byWidth = 930/612 ≈ 1.52, byHeight =
            // 630/792 ≈ 0.80, so fit page picks 0.80 and fit width 1.52.
            float byWidth = (vp.width - 70f) / pw;
            float byHeight = (vp.height - 70f) / ph;
            setZoom(width ? byWidth : Math.min(byWidth, byHeight));
        }

        /**
         * Any failure is wrapped in a RuntimeException, which leaves select through showDialog or
         * reaches the event thread from a button.
         */
        void renderPage() {
            try {
                PDPage page = pages.get(pageIndex);
                // Resolution is 72 dpi times zoom, clamped to 30..288, so one image pixel is one
                // PDF point at zoom 1; at zoom 0.35 the 25 dpi result is raised to 30.
                BufferedImage img = page.convertToImage(BufferedImage.TYPE_INT_RGB, Math.max(30, Math.min(288, Math.round(72 * zoom))));
                pagePanel.setPage(img, page.findCropBox(), normRot(page.findRotation()));
                SignaturePlacement retained = retainedPlacement;
                // The session placement applies only when nothing is retained, it names this page,
                // its size is positive and its origin is not negative.
                if (retained == null && session.page == pageIndex + 1 && session.width > 0 && session.height > 0 && session.x >= 0 && session.y >= 0)
                    retained = new SignaturePlacement(pageIndex + 1, session.x, session.y, session.width, session.height);
                if (retained != null && retained.page == pageIndex + 1) pagePanel.setPdfSelection(retained.x, retained.y, retained.width, retained.height);
                pageLabel.setText("Página " + (pageIndex + 1) + " / " + pages.size());
                zoomLabel.setText(Math.round(zoom * 100) + " %");
                helpLabel.setText("Arrastre con el mouse donde quiera firmar. La zona marcada se convertirá en la apariencia visible de la firma digital.");
                helpLabel.setForeground(new Color(55, 65, 81));
            } catch (Exception e) { throw new RuntimeException("No fue posible mostrar la página del PDF.", e); }
        }

        private SignaturePlacement currentPlacementOrNull() {
            Rectangle sel = pagePanel.getSelectionOnImage();
            // Minimum of 40×20 image pixels, measured at the current zoom.
            if (sel == null || sel.width < 40 || sel.height < 20) return null;
            float[] pdf = pagePanel.imageRectToPdf(sel);
            return new SignaturePlacement(pageIndex + 1, pdf[0], pdf[1], pdf[2], pdf[3]);
        }

        void confirmSelection() {
            try {
                SignaturePlacement selected = currentPlacementOrNull();
                // A second minimum in PDF points: at zoom 2 (144 dpi) a 40×20 px selection becomes
                // 20×10 pt and is rejected here, while at zoom 1 it is 40×20 pt and passes.
                if (selected == null || selected.width < 25 || selected.height < 12) {
                    JOptionPane.showMessageDialog(dialog, "Dibuje un rectángulo más amplio para que la firma sea visible y legible.", "Ubicación incompleta", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Set before dispose so select returns it once the modal call unblocks.
                result = selected;
                AgentLog.info("Ubicación visible seleccionada: pagina=" + selected.page + " x=" + selected.x + " y=" + selected.y + " ancho=" + selected.width + " alto=" + selected.height);
                dialog.dispose();
            } catch (Exception e) { JOptionPane.showMessageDialog(dialog, e.getMessage(), "No fue posible confirmar", JOptionPane.ERROR_MESSAGE); }
        }
    }

    /**
     * Draws the page 40 px in from the top-left corner and tracks the dragged rectangle in panel
     * coordinates; crop and rotation from setPage drive all conversions.
     */
    static final class PagePanel extends JPanel {
        BufferedImage image;
        private Rectangle selection;
        /**
         * Non-null only between press and release, so a drag without a press is ignored.
         */
        private Point start;
        private PDRectangle crop;
        private int rotation;

        PagePanel() {
            setBackground(new Color(42, 49, 60));
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            MouseAdapter mouse = new MouseAdapter() {
                // The press point is clamped to the image and starts a zero-size selection.
                @Override public void mousePressed(MouseEvent e) { start = clamp(e.getPoint()); selection = new Rectangle(start); repaint(); }
                @Override public void mouseDragged(MouseEvent e) { if (start != null) { selection = normalized(start, clamp(e.getPoint())); repaint(); } }
                @Override public void mouseReleased(MouseEvent e) { if (start != null) { selection = normalized(start, clamp(e.getPoint())); start = null; repaint(); } }
            };
            addMouseListener(mouse); addMouseMotionListener(mouse);
        }

        void setPage(BufferedImage image, PDRectangle crop, int rotation) {
            // The old selection is dropped because its pixel position belongs to the previous
            // image scale.
            this.image = image; this.crop = crop; this.rotation = rotation; this.selection = null;
            // Adds 40 px on each side, matching the offset in imageBounds, so the scroll pane
            // shows the whole margin.
            setPreferredSize(new Dimension(image.getWidth() + 80, image.getHeight() + 80));
            revalidate(); repaint();
        }

        void clearSelection() { selection = null; repaint(); }
        void setPdfSelection(float x, float y, float width, float height) { selection = pdfRectToImage(x, y, width, height); repaint(); }

        Rectangle getSelectionOnImage() {
            if (selection == null) return null;
            Rectangle b = imageBounds();
            // Removes the 40 px offset, giving the image-pixel coordinates imageRectToPdf expects.
            return new Rectangle(selection.x - b.x, selection.y - b.y, selection.width, selection.height);
        }

        /**
         * All four corners are converted and their bounding box is taken because rotation can swap
         * or mirror axes, so any corner may become the minimum; the result is x, y, width, height
         * with y pointing up.
         */
        float[] imageRectToPdf(Rectangle r) {
            double[][] pts = { {r.x, r.y}, {r.x + r.width, r.y}, {r.x, r.y + r.height}, {r.x + r.width, r.y + r.height} };
            float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            for (double[] p : pts) {
                float[] q = imagePointToPdf((float) p[0], (float) p[1]);
                minX = Math.min(minX, q[0]); minY = Math.min(minY, q[1]);
                maxX = Math.max(maxX, q[0]); maxY = Math.max(maxY, q[1]);
            }
            return new float[]{minX, minY, maxX - minX, maxY - minY};
        }

        // Maps a point on the rendered image to PDF user space, taking the page rotation into account.
        private float[] imagePointToPdf(float ix, float iy) {
            // rw and rh are the page size as displayed, swapped for quarter turns; dx and dy scale
            // pixels into points along those axes.
            float w = crop.getWidth(), h = crop.getHeight();
            float rw = rotation == 90 || rotation == 270 ? h : w;
            float rh = rotation == 90 || rotation == 270 ? w : h;
            float dx = ix * rw / image.getWidth();
            float dy = iy * rh / image.getHeight();
            float px, py;
            switch (rotation) {
                case 90 -> { px = dy; py = dx; }
                case 180 -> { px = w - dx; py = dy; }
                case 270 -> { px = w - dy; py = h - dx; }
                // Unrotated, zoom 1, 612×792 crop at the origin: image (100, 50) gives dx 100, dy
                // 50, so px 100 and py 742, because image y grows downward and PDF y upward.
                default -> { px = dx; py = h - dy; }
            }
            return new float[]{crop.getLowerLeftX() + px, crop.getLowerLeftY() + py};
        }

        /**
         * Reverses each case of imagePointToPdf and then scales points to pixels, so (100, 742)
         * maps back to (100, 50) in the example there.
         */
        private float[] pdfPointToImage(float x, float y) {
            float w = crop.getWidth(), h = crop.getHeight();
            float rx = x - crop.getLowerLeftX(), ry = y - crop.getLowerLeftY();
            float rw = rotation == 90 || rotation == 270 ? h : w;
            float rh = rotation == 90 || rotation == 270 ? w : h;
            float dx, dy;
            switch (rotation) {
                case 90 -> { dx = ry; dy = rx; }
                case 180 -> { dx = w - rx; dy = ry; }
                case 270 -> { dx = h - ry; dy = w - rx; }
                default -> { dx = rx; dy = h - ry; }
            }
            return new float[]{dx * image.getWidth() / rw, dy * image.getHeight() / rh};
        }

        private Rectangle pdfRectToImage(float x, float y, float width, float height) {
            float[][] pts = { {x, y}, {x + width, y}, {x, y + height}, {x + width, y + height} };
            float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            for (float[] p : pts) { float[] q = pdfPointToImage(p[0], p[1]); minX = Math.min(minX, q[0]); minY = Math.min(minY, q[1]); maxX = Math.max(maxX, q[0]); maxY = Math.max(maxY, q[1]); }
            Rectangle b = imageBounds();
            // Adds the image offset back; width and height are at least 1 so even a tiny placement
            // stays drawable.
            return new Rectangle(b.x + Math.round(minX), b.y + Math.round(minY), Math.max(1, Math.round(maxX - minX)), Math.max(1, Math.round(maxY - minY)));
        }

        /**
         * An empty rectangle when no image is set, so clamp then pins every point to (0, 0).
         */
        private Rectangle imageBounds() { return image == null ? new Rectangle() : new Rectangle(40, 40, image.getWidth(), image.getHeight()); }
        /**
         * Limits points to the image edges inclusive, so a selection never reaches into the
         * margin.
         */
        private Point clamp(Point p) { Rectangle b = imageBounds(); return new Point(Math.max(b.x, Math.min(b.x + b.width, p.x)), Math.max(b.y, Math.min(b.y + b.height, p.y))); }
        /**
         * Any drag direction yields a rectangle with non-negative width and height.
         */
        private static Rectangle normalized(Point a, Point b) { return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y)); }

        @Override protected void paintComponent(Graphics g0) {
            // Paints on a copy of the Graphics, disposed at the end, so the hint, stroke and font
            // changes do not carry into other painting.
            super.paintComponent(g0); if (image == null) return; Graphics2D g = (Graphics2D) g0.create(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); Rectangle b = imageBounds();
            g.setColor(Color.WHITE); g.fillRect(b.x - 4, b.y - 4, b.width + 8, b.height + 8); g.drawImage(image, b.x, b.y, null);
            if (selection != null) {
                g.setColor(new Color(37, 99, 235, 55)); g.fill(selection); g.setColor(new Color(30, 64, 175)); g.setStroke(new BasicStroke(2f)); g.draw(selection);
                int tx = selection.x + 8, ty = selection.y + 18; g.setFont(g.getFont().deriveFont(Font.BOLD, 12f)); g.drawString("Firma visible", tx, ty);
                // The second line only fits when the selection is taller than 40 px.
                g.setFont(g.getFont().deriveFont(Font.PLAIN, 10f)); if (selection.height > 40) g.drawString("Se insertará exactamente aquí", tx, ty + 15);
            }
            g.dispose();
        }
    }

    /**
     * Folds any angle into 0..359 and keeps only quarter turns: -90 becomes 270, 450 becomes 90,
     * and 45 becomes 0.
     */
    private static int normRot(int value) { int r = ((value % 360) + 360) % 360; return (r == 90 || r == 180 || r == 270) ? r : 0; }
}
