import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Console {
    static volatile int processedFiles=0;
    public Console() {
	Conf.consoleInterface=true;
	// With no license text the agreement step is skipped; otherwise the install goes ahead only if
	// the user answers yes.
	if(Conf.licenseText==null || (Conf.licenseText!=null && showLicense())) {
	    readInstallDir();
	    installXEP();
	}
    }
    private static boolean showLicense() {		    
	try  {
	    System.out.print("\nThis program installs XEP "+Conf.VERSION
			     +" Edition on your computer.\n\n");
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		    new ByteArrayInputStream(Conf.licenseText.getBytes())));
	    DataInputStream in=new DataInputStream(System.in);
	    String line;
	    // Starts at 2 to count the two banner lines. After 23 printed lines the user presses
	    // Enter, and the counter restarts at 0.
	    int lineNum=2;
	    while((line=reader.readLine())!=null) {
		if(lineNum==23) {
		    System.out.print("--more--");
		    in.readLine();
		    lineNum=0;
		}else lineNum++;
		System.out.println(line);
	    }
	    // Pads the last page with blank lines so the prompt lands at the bottom of the screen.
	    while(lineNum<22) {
		System.out.println();
		lineNum++;
	    }
	    reader.close();
	    line="";
	    // Repeats until the answer is yes or no, in any letter case.
	    while(!line.equalsIgnoreCase("yes") && !line.equalsIgnoreCase("no")) {
		System.out.println("YOU AGREE TO THE TERMS OF THE LICENSE AGREEMENT? (YES/NO):");
		line=in.readLine();
	    }
	    if(line.equalsIgnoreCase("no")) {
		System.out.println("XEP setup cancelled");
		return false;
	    }
	    return true;
	} catch(IOException e) {
	    System.err.println("Error: "+e);
	    System.exit(1);
	}
	return true;
    }
    private static void readInstallDir() {
	if(Conf.licenseText==null) System.out.print("This program installs XEP "+Conf.VERSION+" Edition on your computer.\n");
	System.out.print("Enter target directory ["+Conf.installPath+"]: ");
	try {
	    String dir=(new DataInputStream(System.in)).readLine();
	    if(dir.length()>0) Conf.installPath=dir;
	} catch(IOException e) {
	    System.err.println("Error: "+e);
	    System.exit(1);
	}
    }
    private static void installXEP() {
	// An Unpack without a path is used only to count the records. The count is set before the
	// thread starts so the wait below has its target.
	Conf.numFiles=(new Unpack()).getNumFiles();
	(new Unpack(Conf.installPath)).start();
	try {
	    // Polls every 50 ms until the unpack thread has reported every counted file.
	    // processedFiles is volatile, so this thread sees the other thread's increments.
	    do Thread.sleep(50);
	    while(processedFiles<Conf.numFiles);
	} catch(Exception e) { e.printStackTrace(); }
    }
    static void increaseProcessedFiles() {
	processedFiles++;
    }
}
