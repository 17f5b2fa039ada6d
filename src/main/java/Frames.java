import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFileChooser;

public
class Frames extends Frame {
    Color bgcolor = Color.lightGray;
    static Label processedFile=null;
    TextField installPath = null;
    static int processBarValue=0;
    boolean showProcessBar=false;
    Unpack unpack = null;
    WarningDialog warningDialog;
 	/**
 	 * Modal dialog; OK or closing the window only hides it.
 	 */
 	static class WarningDialog extends Dialog {
	    Button okbutton;
	    Label label;
	    WarningDialog(Frames frames, Frame parent, String message) {
		super(parent,"Warning",true);
		setTitle("Warning");	    
		Container c1=new Panel();
		label = new Label(message);
		c1.add(label);
		add("Center",c1);
		Container c2=new Panel();
		c2.setLayout(new FlowLayout(FlowLayout.CENTER));
		okbutton=new Button("OK");
		c2.add(okbutton);
		add("South",c2);
		pack();
	    }
	    public boolean handleEvent(Event evt) {
		if(evt.id==Event.ACTION_EVENT && evt.target==okbutton)
		    setVisible(false);
		if(evt.id==Event.WINDOW_DESTROY)
		    setVisible(false);
		return super.handleEvent(evt);
	    }
	}
    /**
     * Counting the files sets Conf.numFiles, which the progress bar divides by. A missing
     * setup.data ends the process here.
     */
    public Frames() {
	unpack = new Unpack(this);
	Conf.numFiles = unpack.getNumFiles();
	try {
	    if (Conf.licenseText==null) initPathFrame();
	    else initLicenseFrame();
	} catch (Exception e) { 
	    e.printStackTrace();
	}
    }
    private void initLicenseFrame() {
	removeAll();
	setLayout(null);
	setTitle("XEP Setup: License Agreement");
	setBackground(bgcolor);
	setResizable(false);
	Label l=new Label();
	l.setText("Please read the following license agreement.");
	l.setLocation(10,25);
	l.setSize(400,20);
	add(l);
	TextArea ta=new TextArea();
	ta.setFont(new Font("Monospaced",Font.PLAIN,12));
	ta.setBackground(Color.white);
	ta.setText(Conf.licenseText);
	ta.setLocation(10,50);
	ta.setSize(530+50,300);
	add(ta);
	// handleEvent dispatches on button labels: a label starting with "Yes" opens the directory
	// screen and one starting with "No" cancels. Renaming these buttons changes behaviour.
	Component button = new Button("Yes, I accept");
	button.setLocation(200,365);
	button.setSize(90,20);
	add(button);
	button = new Button("No, I decline");
	button.setLocation(310,365);
	button.setSize(90,20);
	add(button);
	show();
    }
    public void initPathFrame() {
	removeAll();
	setLayout(null);
	setTitle("XEP Setup: Installation Directory");
	Label intro;
	setBackground(bgcolor);
	setResizable(false);
	int lineY;
	Label l=new Label();
	intro=new Label();
	intro.setText("This program installs XEP "+Conf.VERSION+" Edition on your computer.");
	intro.setLocation(20,30);
	intro.setSize(400,20);
	l.setText("Install XEP to the following directory:");
	l.setLocation(20,60);
	l.setSize(200,20);
	add(l);
	add(intro);
	lineY=87;
	installPath=new TextField(Conf.installPath,40);       
	installPath.setLocation(45,lineY);
	installPath.setSize(400,20);
	add(installPath);
	// Browse exists only when JFileChooser could be loaded. The other label must stay exactly "Ok"
	// to be handled.
	if(Conf.hasSwing) {
	    Component button = new Button("Browse");
	    button.setLocation(465,lineY);
	    button.setSize(60,20);
	    add(button);
	    button = new Button("Ok");
	    button.setLocation(535,lineY);
	    button.setSize(40,20);
	    add(button);
	} else {
	    Component button = new Button("Ok");
	    button.setLocation(495,lineY);
	    button.setSize(60,20);
	    add(button);
	}
	show();
    }
    private void initInstallFrame() {
	removeAll();
	setLayout(null);
	setTitle("XEP Setup: Copying Files"); 
	setBackground(bgcolor);
	setResizable(false);
	Label l=new Label();
	l.setText("Copying Files");
	l.setLocation(20,60);
	l.setSize(200,20);
	add(l);
	// processedFile is static so Unpack can update it through Frames.processedFile. It stays null
	// until this screen is built.
	processedFile=new Label();
	processedFile.setText("");
	processedFile.setLocation(40,80);
	processedFile.setSize(500,20);
	add(processedFile);
    }
    public void paint(Graphics g) {
	if(showProcessBar) {
	    g.setColor(Color.white);
	    g.drawRect(20,105,560,20);
	    g.setColor(Color.darkGray);
	    g.drawRect(20,105,559,19);
	    g.setColor(Color.gray);
	    g.drawRect(21,106,558,18);
	    if(processBarValue!=0) {
		g.setColor(Color.blue);
		// The fill width scales from 0 to 556 px over numFiles; e.g. 5 of 20 files gives 139 px.
		// The float cast keeps the ratio from truncating to 0.
		g.fillRect(22,107,(int)((float)processBarValue/Conf.numFiles*556.0),17);
	    }
	}
    }
    void initFinishMessages () {
	Label l = new Label();
	l.setText("XEP installation successful");
	l.setAlignment(Label.CENTER);
	l.setLocation(200,320);
	l.setSize(200,20);
	add(l);
	Component button = new Button("Finish");
	button.setLocation(270,360);
	button.setSize(60,20);
	add(button);
	show();
    }
    public boolean handleEvent(Event event) {
	// Button clicks are dispatched by their label text. Finish and any label starting with "No"
	// end the process.
	if(event.target instanceof Button && event.arg!=null) {
	    if(
	      event.arg.toString().startsWith("No") 
	      || event.arg.toString().equals("Finish")
	    ) {
		if(event.arg.toString().startsWith("No"))
		    System.out.println("XEP setup cancelled");            
		System.exit(0);
	    } else if(event.arg.toString().startsWith("Yes")) {           
		try { initPathFrame(); } 
		catch(Exception e) { System.out.println("Error: "+e); }
	    } else if(event.arg.toString().equals("Ok")) {
		// The typed path is taken as is. Unpacking starts only once the directory exists or could
		// be created.
		Conf.installPath=installPath.getText();
		if(testInstallPath()) {
		    try{ 
			initInstallFrame(); 
			showProcessBar=true;
			show(); repaint();
			unpack.setPath(Conf.installPath);
			unpack.start(); 
		    }catch(Exception e) { System.out.println("Error: "+e); }
		}
	    } else if(event.arg.toString().equals("Browse") && Conf.hasSwing) initFileChooser();
	} 
	if(event.id==Event.WINDOW_DESTROY) {
	    // Closing the window before the bar has counted every file is reported as a cancelled
	    // setup.
	    if(processBarValue!=Conf.numFiles) System.out.println("XEP setup cancelled");
	    System.exit(0);
	}
	return super.handleEvent(event);
    }
    private void initFileChooser()
    {
	// Opens in the parent of the current path. If a plain file is chosen, its directory is used
	// instead.
	JFileChooser chooser
	    = new JFileChooser(new File(Conf.installPath).getParent());
	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
	    String path=chooser.getSelectedFile().getAbsolutePath();
	    try {
		File file=new File(path);
		if(file.exists() && file.isFile()) 
		    Conf.installPath=file.getParent();
		else Conf.installPath=path;
	    } catch(Exception e) { }
	    installPath.setText(Conf.installPath);
	    installPath.repaint();
	    // Creates the chosen directory right away and warns if that fails.
	    testInstallPath();
	}
	chooser.show();
    }
    
    /**
     * The fixed size the absolute layout is drawn for; pack uses it through preferredSize.
     */
    public Dimension minimumSize() {
        return new Dimension(600,400);
    }
    
    public Dimension preferredSize() {
        return minimumSize();
    }
    

    /**
     * Creates the directory, parents included, as a side effect. Returns true when it exists
     * afterwards.
     */
    private boolean testInstallPath() {
	File file=new File(Conf.installPath);
	if(!file.isDirectory() && !file.mkdirs()) {
	    showWarning("Direcory '"+Conf.installPath+"' can not be created");
	    return false;
	} 
	return true;
    }
    /**
     * Must only be called after initInstallFrame has created the label.
     */
    static void processedFile(String processedFilename) {
	processedFile.setText(" "+processedFilename);
	processedFile.repaint();
    }
    void increaseProcessBar() {
	processBarValue++;
	repaint();
    }

    public void showWarning(String message) {
	warningDialog = new WarningDialog(this, this, message);
	// Centres the dialog inside the 600x400 frame area.
	int centre_x = (600 - warningDialog.getBounds().width)/2;
	int centre_y = (400 - warningDialog.getBounds().height)/2;
	warningDialog.setLocation(this.getBounds().x + centre_x, this.getBounds().y + centre_y);
	warningDialog.show();
    }


    public static void main(String[] args) {
	Frames frames = new Frames();
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 600x400 window on screen; pack then sizes it from preferredSize.
        frames.setLocation( (screenSize.width - 600) / 2, 
			(screenSize.height - 400) / 2);
	frames.pack();
	frames.show();
    } 
}
