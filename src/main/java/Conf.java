public
class Conf {
    static String licenseText=null;
    static String installPath="";
    static String javaHome=null;    
    static int processBarValue;    
    static String VERSION="3.3.1, Trial";
    static boolean winOS=true;
    static boolean msJvm=false;
    static boolean hasSwing=false;
    static int numFiles=0;
    static boolean consoleInterface=false;
    /**
     * Runs once, when Conf is first used. Default install directory: C:\XEP on Windows,
     * /usr/local/XEP for root, otherwise XEP under the user's home.
     */
    static 
    {
	String osName=System.getProperty("os.name");
	String userHome=System.getProperty("user.home");
        javaHome=System.getProperty("java.home");
	// Swing is detected by loading JFileChooser; without it the GUI shows no Browse button.
	try {
	    Class.forName("javax.swing.JFileChooser");
	    hasSwing=true;
	}catch(ClassNotFoundException e){
	    hasSwing=false;
	}
	winOS=osName.indexOf("Windows")!=-1;
	if(winOS) installPath="C:\\XEP";
	else if(userHome.equals("/root")) installPath="/usr/local/XEP";
	else installPath=userHome+"/XEP";
	msJvm=System.getProperty("java.vendor").startsWith("Microsoft");
    } 
}
