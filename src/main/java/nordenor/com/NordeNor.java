/*
 * Shows a Swing window in which the user opens a JPEG or GIF. The picture is painted on this
 * panel, and each pixel's chromaticity is analysed. The open action loads the chosen image and a
 * diagram bitmap from ./grh/CIE1931.jpg, then ImProc does three things: it turns each bright
 * enough pixel into xy chromaticity, tallies the pixels into four colour regions, and marks
 * often-repeated diagram positions with gray squares. The counts go to a text file and the marked
 * diagram to a PNG, both beside the input. ImProc relies on img, img2 and ifname having been set
 * by the open action first.
 */
package nordenor.com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public class NordeNor extends JPanel implements ActionListener {

    private JFrame f = new JFrame("Lumine");
    private JLabel lbl;
    private JMenuBar bar = new JMenuBar();
    private JMenu menu_file = new JMenu("File");
    private JMenuItem  mi_open = new JMenuItem("Open"), mi_exit;
    private JScrollPane scroll;
    /**
     * img is the picture being analysed and painted; img2 is the diagram that ImProc draws on and
     * then saves.
     */
    private BufferedImage img, img2;
    /**
     * Draws into img2, not onto the screen.
     */
    private Graphics rectg;
    
    /**
     * Full path of the chosen file; ImProc derives both output file names from it.
     */
    String ifname;
    
    public static void main(String[] args){
        new NordeNor();
    }
    
    public NordeNor(){
        mi_open.addActionListener(this);
        menu_file.add(mi_open);
        mi_exit = new JMenuItem("Exit");
        mi_exit.addActionListener(this);
        menu_file.add(mi_exit);
        bar.add(menu_file);
        f.setJMenuBar(bar);

        lbl = new JLabel(
                "解析したい画像データを開いてください。", SwingConstants.LEFT);
        f.getContentPane().add(lbl, BorderLayout.NORTH);
        f.getContentPane().add(this, BorderLayout.CENTER);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setSize(550, 550);
        f.setVisible(true);

    }
    
    /**
     * Any source other than the Open item, which here is only the Exit item, ends the program.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == mi_open) {
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(new File("."));
            ExtensionFileFilter filter = new ExtensionFileFilter();
            filter.addExtension("jpg");
            filter.addExtension("jpeg");
            filter.addExtension("gif");
            filter.setDescription("jpg,jpeg,gif");
            chooser.setFileFilter(filter);
            int r = chooser.showOpenDialog(this);
            if (r == JFileChooser.APPROVE_OPTION) {
                ifname = chooser.getSelectedFile().getPath();

                try {
                    img = ImageIO.read(new File(ifname));
                    // The diagram is read from disk again on each open, so marks from an earlier
                    // analysis are not carried over.
                    img2 = ImageIO.read(new File("./grh/CIE1931.jpg"));
                    ImProc();
                    repaint();
                } catch (Exception e) {
                    System.out.println("Error in opening image file");
                    e.printStackTrace();
                }
            }
        } else {
            System.exit(0);
        }
        // Runs after any open attempt, a cancelled one included, once an image exists; each time
        // it wraps this panel in a new scroll pane sized to the image, so large pictures can be
        // scrolled.
        if (img != null) {
            setPreferredSize(new Dimension(img.getWidth(), img.getHeight()));
            scroll = new JScrollPane(this);
            f.getContentPane().add(scroll, BorderLayout.CENTER);
            f.validate();
        }
    }

    protected void paintComponent(Graphics g) {
        // Only the input picture is painted at the origin; the marked diagram is saved to a file
        // and never shown.
        g.drawImage(img, 0, 0, null);
    }

    class ExtensionFileFilter extends FileFilter {

        private String description = "";
        private ArrayList<String> extensions = new ArrayList<String>();

        /**
         * Stores each extension lowercased with a leading dot, so "jpg" and ".JPG" both become
         * ".jpg" and accept can match with endsWith on the lowercased name.
         */
        public void addExtension(String extension) {
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }
            extensions.add(extension.toLowerCase());
        }

        public void setDescription(String aDescription) {
            description = aDescription;
        }

        public String getDescription() {
            return description;
        }

        public boolean accept(File f) {
            // Directories always pass so the user can still navigate between folders.
            if (f.isDirectory()) {
                return true;
            }
            String name = f.getName().toLowerCase();
            for (int i = 0; i < extensions.size(); i++) {
                if (name.endsWith(extensions.get(i))) {
                    return true;
                }
            }
            return false;
        }
    }
    
    void ImProc(){
        int[] p = pixels(img);
        double[] x = new double[p.length];
        double[] y = new double[p.length];
        int[] xp = new int[p.length];
        int[] yp = new int[p.length];
        double R = 0, G = 0, B = 0;
        int pcn = 0, cn = 0, cr = 0, cy = 0, cg = 0, cb = 0,cx = 0, sum = 0;
        boolean checked[] = new boolean[p.length];
        
        rectg = img2.createGraphics();
        
        
        for(int k=0; k<p.length;k++){
            // Color(int) ignores the alpha byte, so only the red, green and blue channels are
            // used.
            Color c = new Color(p[k]);
            R = c.getRed(); G = c.getGreen(); B = c.getBlue();
            
            // Pixels with a channel sum below 30 are skipped as too dark. They are not stored, so
            // cn counts only the kept pixels while p.length still counts every pixel.
            if(R+G+B >= 30){
                // Linear weighted sums turn RGB into three tristimulus values; x and y are X and Y
                // divided by X+Y+Z.
                double X = 2.7689*R + 1.7517*G + 1.1302*B;
                double Y = R + 4.5907*G + 0.0601*B;
                double Z = 0.0565*G + 5.5943*B;
                
                x[cn] = X/(X+Y+Z);
                y[cn] = Y/(X+Y+Z);
                // xy色度座標を色度図画像上の座標に変換
                xp[cn] = (int)(104 + 9.856 * (int)(x[cn] / 0.008 ));
                // Each coordinate is truncated to whole 0.008 steps, then scaled by 9.856 pixels
                // per step from offsets 104 and 1147, with y growing downward. For example, x =
                // 0.3333 is 41 steps, giving 104 + 404.096, which becomes 508; y = 0.3333 gives
                // 1147 - 404.096, which becomes 742.
                yp[cn] = (int)(1147 - 9.856 * (int)(y[cn] / 0.008 ));
                cn++;
            }
        }
        
        // Each kept pixel falls in the region between a pair of straight lines in the xy plane,
        // and the first test that matches wins; a pixel outside all four regions counts as a gap.
        // Because every pixel lands in exactly one counter, sum equals cn.
        for(int m=0; m<cn; m++){
            // 赤
            if(y[m] >= -1.928*x[m] + 0.930 && y[m] < 0.734*x[m] + 0.085){
                cr++;
            // 黄
            } else if(y[m] >= 0.734*x[m] + 0.085 && y[m] < 2.579*x[m] - 0.498){
                cy++;
            // 緑
            } else if(y[m] >= 2.579*x[m] - 0.498 && y[m] > -0.337*x[m] + 0.419){
                cg++;
            // 青
            } else if(y[m] <= -0.337*x[m] + 0.419 && y[m] >= 3.823*x[m] - 0.865){
                cb++;
            // 空白画素
            } else {
                cx++;
            }
        }
        sum = cr+cy+cg+cb+cx;
        Arrays.fill(checked,false);
        
        // For each position not yet seen, this counts later pixels with the same diagram
        // coordinates and marks them checked, so pcn is the number of repeats beyond the first.
        // The comparisons grow with the square of cn.
        for(int cnt=0; cnt< cn; cnt++){
            if(!checked[cnt]){
                for(int cnt2=cnt+1; cnt2<cn; cnt2++){
                    if(xp[cnt] == xp[cnt2] && yp[cnt] == yp[cnt2] && !checked[cnt2]){
                        pcn++;
                        checked[cnt2] = true;
                    }
                }
            }
                // 描画の制限を考えて、ある点のみ描画をする
                if((double)pcn/p.length >= 0.001){
                    rectg.setColor(Color.black);
                    rectg.fillRect(xp[cnt], yp[cnt], 10,10);
                    rectg.setColor(Color.black);
                    rectg.drawRect(xp[cnt], yp[cnt], 10,10);
                } else if((double)pcn/p.length >= 0.0001){
                    rectg.setColor(Color.darkGray);
                    rectg.fillRect(xp[cnt], yp[cnt], 10,10);
                    rectg.setColor(Color.black);
                    rectg.drawRect(xp[cnt], yp[cnt], 10,10);
                } else if((double)pcn/p.length >= 0.00005){
                    rectg.setColor(Color.gray);
                    rectg.fillRect(xp[cnt], yp[cnt], 10,10);
                    rectg.setColor(Color.black);
                    rectg.drawRect(xp[cnt], yp[cnt], 10,10);
                    
                } else if((double)pcn/p.length >= 0.00001){
                    rectg.setColor(Color.lightGray);
                    rectg.fillRect(xp[cnt], yp[cnt], 10,10);
                    rectg.setColor(Color.black);
                    rectg.drawRect(xp[cnt], yp[cnt], 10,10);
                } else if((double)pcn/p.length >= 0.000001){
                    rectg.setColor(Color.white);
                    rectg.fillRect(xp[cnt], yp[cnt], 10,10);
                    rectg.setColor(Color.black);
                    rectg.drawRect(xp[cnt], yp[cnt], 10,10);
                }
                // Resets the count so the next entry starts from zero.
                pcn = 0;
                
        }
        
        try {
            // Drops the last dot-separated segment and its dot. For "dir/photo.jpg" the split ends
            // in "jpg", so ei is 4, str is "dir/photo" and the counts go to "dir/photo.txt".
            String[] strAry = ifname.split("\\.");
            int ei = strAry[strAry.length-1].length() + 1;
            String str = ifname.substring(0,ifname.length() - ei);
            FileWriter fw = new FileWriter(str+".txt");
            fw.write("R,Y,G,B,gap,sum\n");
            // The file holds a header line, then the five counts each followed by a comma, then a
            // last line with the total and the stripped path.
            fw.write(cr+","+cy+","+cg+","+cb+","+cx+",\n"+sum+","+str);
            lbl.setText("<html>" + ifname + "の解析が終わりました。<br>" + "続けて解析を"+" 行う場合は一度アプリケーションを終了させてください。</html>");
            
            fw.close();
        } catch(IOException e) {
            System.out.println("入力ミス");
            System.out.println(e.getMessage());
        }
        
        try{
            // The full input path, extension included, is kept, giving for example
            // "photo.jpgPlot.png". Write failures are printed.
            ImageIO.write(img2, "png", new File(ifname + "Plot.png"));
        }catch(IOException e){
            System.out.println(e.getMessage());
        }
        
    }
    
    
    /**
     * Returns width times height packed ARGB ints in row-major order, using the width as the scan
     * length, or null if the grab is interrupted.
     */
    static int[] pixels( BufferedImage img ) {
    int w = img.getWidth(), h = img.getHeight();
    int[] pixels = new int[w*h];
    try {
        PixelGrabber pg = new PixelGrabber( img, 0,0, w,h, pixels, 0,w );
        pg.grabPixels();
        return pixels;
    }
    catch( InterruptedException e ) { return null; }
    }
}
