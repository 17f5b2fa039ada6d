import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.IOException;

public class Setup 
{
    /**
     * A missing LICENSE.TXT resource or a read error leaves licenseText null. Both interfaces then
     * skip the agreement step.
     */
    void readLicense() {
	try {
	    if(ClassLoader.getSystemResource("LICENSE.TXT")==null) { 
		Conf.licenseText=null;
	    	return;
	    }
	    DataInputStream reader=new DataInputStream(
		ClassLoader.getSystemResourceAsStream("LICENSE.TXT")
	    );
	    String line;
	    // Rebuilds the text with "\n" after every line, the last one included.
	    Conf.licenseText="";
	    while((line=reader.readLine())!=null) Conf.licenseText+=line+"\n";
	    reader.close();
	} catch(IOException e) { Conf.licenseText=null; }
    }
    public Setup(boolean consoleInterface) {
	readLicense();
	try {
	    if(consoleInterface) new Console();
	    else {
		Frames frames = new Frames();
		Dimension screenSize = 
		     Toolkit.getDefaultToolkit().getScreenSize();
		frames.setLocation( (screenSize.width-600) / 2,
			(screenSize.height-400) / 2);
		frames.pack();
		frames.show();
	    }
	} catch(Exception e) { e.printStackTrace(); }
    } 
    public static void main(String[] args)
    {
	boolean consoleInterface=false;
	// Only "-c" as the first argument selects the console; anything else starts the GUI.
	if(args.length>0 && args[0].equals("-c")) consoleInterface=true;
	else System.out.println("XEP "+Conf.VERSION+" Edition Setup: starting GUI setup (use -c switch for console setup)");
	new Setup(consoleInterface);
    }
}
