import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class SetupTest {
    @Rule public TemporaryFolder tmp=new TemporaryFolder();
    @Rule public Timeout timeout=Timeout.seconds(60);
    int exit;

    static File classes() throws Exception {
	return new File(Setup.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
    // runs "java Setup -c" as users do, with a temp user.home, from the program's classes or the given class path
    String console(String input, String... cp) throws Exception {
	String path=cp.length>0 ? cp[0] : classes().getPath();
	Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-Duser.home="+tmp.getRoot(),
		"-cp",path,"Setup","-c").redirectErrorStream(true).start();
	p.getOutputStream().write(input.getBytes());
	p.getOutputStream().close();
	String out=new String(p.getInputStream().readAllBytes());
	exit=p.waitFor();
	return out;
    }
    static String read(File f) throws Exception {
	return new String(Files.readAllBytes(f.toPath()));
    }

    @Test public void consoleInstall() throws Exception {
	// Canonical path, so it matches the paths the installer prints and writes.
	File dir=new File(tmp.getRoot().getCanonicalFile(),"xep");
	// The first newline passes the "--more--" license page, then the answer, then the target
	// directory.
	String out=console("\nyes\n"+dir+"\n");
	assertEquals(out,0,exit);
	assertTrue(out.contains("--more--"));
	for(String f: new String[]{"lib/xep.jar","xep-unix.sh","xep.xml","build.xml.orig"})
	    assertTrue(f,out.contains(new File(dir,f).getPath()));
	assertTrue(out.contains("XEP installation successful"));
	String sh=read(new File(dir,"xep.sh"));
	assertTrue(sh,sh.contains("\""+System.getProperty("java.home")+"/bin/java\" -jar \""+dir+"/lib/xep.jar\""));
	assertTrue(read(new File(dir,"build.xml")).contains("\""+dir+"\""));
	// These templates are listed as unpacked but must be gone afterwards, replaced by their
	// processed forms.
	for(String f: new String[]{"xep-unix.sh","build.xml.orig","xep-sun.bat","xep-ms.bat","xep.bat"})
	    assertFalse(f,new File(dir,f).exists());
	// Reinstalling into the same directory keeps the previous xep.xml as xep.xml.old.
	out=console("\nyes\n"+dir+"\n");
	assertEquals(out,0,exit);
	assertTrue(new File(dir,"xep.xml.old").exists());
    }

    @Test public void consoleLicense() throws Exception {
	String out=console("\nmaybe\nno\n");
	assertEquals(0,exit);
	// "maybe" is not accepted, so the question is asked twice, giving three pieces.
	assertEquals(3,out.split("YOU AGREE TO THE TERMS").length);
	assertTrue(out.contains("XEP setup cancelled"));
	assertFalse(out.contains("Enter target directory"));
	assertFalse(new File(tmp.getRoot(),"XEP").exists());
    }

    @Test public void consoleDirectory() throws Exception {
	// An empty answer takes the default shown in brackets, user.home/XEP.
	String out=console("\nyes\n\n");
	assertEquals(out,0,exit);
	assertTrue(out.contains("["+tmp.getRoot()+"/XEP]"));
	assertTrue(new File(tmp.getRoot(),"XEP/xep.sh").exists());
	// A directory under a regular file cannot be created; this exits with status 1.
	out=console("\nyes\n"+tmp.newFile()+"/x\n");
	assertEquals(1,exit);
	assertTrue(out,out.contains("Error: java.io.IOException: Can not create directory"));
    }

    @Test public void brokenSetupData() throws Exception {
	File cp=tmp.newFolder();
	// Same classes without setup.data; it is then truncated to 5 bytes, and neither failure may
	// leave the target directory behind.
	for(File f: classes().listFiles())
	    if(!f.getName().equals("setup.data")) Files.copy(f.toPath(),new File(cp,f.getName()).toPath());
	File dir=new File(tmp.getRoot(),"xep");
	String out=console("\nyes\n"+dir+"\n",cp.getPath());
	assertEquals(out,1,exit);
	assertTrue(out,out.contains("Error: broken file setup.data"));
	byte[] data=getClass().getResourceAsStream("/setup.data").readAllBytes();
	Files.write(new File(cp,"setup.data").toPath(),Arrays.copyOf(data,5));
	out=console("\nyes\n"+dir+"\n",cp.getPath());
	assertEquals(1,exit);
	assertTrue(out,out.contains("Error: java.io.EOFException"));
	assertFalse(dir.exists());
    }

    @Test public void consoleWaitsForFiles() throws Exception {
	// Conf and Console hold static state shared by all tests in this JVM, so it is restored in
	// finally.
	String license=Conf.licenseText, path=Conf.installPath;
	int num=Conf.numFiles;
	InputStream in=System.in;
	try {
	    Conf.licenseText=null;
	    Console.processedFiles=0;
	    System.setIn(new ByteArrayInputStream((tmp.getRoot()+"/c\n").getBytes()));
	    new Console();
	    assertTrue(Conf.numFiles>0);
	    // The constructor returns only after every file is counted.
	    assertEquals(Conf.numFiles,Console.processedFiles);
	    // Unpack threads are joined so none still writes after the test ends.
	    for(Thread t: Thread.getAllStackTraces().keySet()) if(t instanceof Unpack) t.join();
	} finally {
	    Conf.licenseText=license; Conf.installPath=path; Conf.numFiles=num;
	    Conf.consoleInterface=false;
	    System.setIn(in);
	}
    }

    @Test public void skip() {
	boolean win=Conf.winOS, ms=Conf.msJvm;
	Unpack u=new Unpack();
	try {
	    Conf.winOS=false;
	    assertTrue(u.skip("xep-sun.bat"));
	    assertFalse(u.skip("xep-unix.sh"));
	    Conf.winOS=true; Conf.msJvm=false;
	    assertTrue(u.skip("xep-unix.sh"));
	    assertTrue(u.skip("xep-ms.bat"));
	    assertFalse(u.skip("xep-sun.bat"));
	    Conf.msJvm=true;
	    assertTrue(u.skip("xep-sun.bat"));
	    assertFalse(u.skip("xep-ms.bat"));
	} finally { Conf.winOS=win; Conf.msJvm=ms; }
    }

    static Button button(Container c, String label) {
	for(Component b: c.getComponents())
	    if(b instanceof Button && ((Button)b).getLabel().equals(label)) return (Button)b;
	return null;
    }
    static void click(Button b) {
	// Posting is asynchronous; callers poll with waitFor, which is bounded only by the 60 second
	// rule.
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
	    new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getLabel()));
    }
    static void waitFor(BooleanSupplier c) throws InterruptedException {
	while(!c.getAsBoolean()) Thread.sleep(50);
    }

    @Test public void gui() throws Exception {
	new Setup(false);
	Frames f=(Frames)Arrays.stream(Frame.getFrames()).filter(w -> w instanceof Frames).findFirst().get();
	click(button(f,"Yes, I accept"));
	waitFor(() -> button(f,"Ok")!=null);
	assertEquals("XEP Setup: Installation Directory",f.getTitle());
	f.installPath.setText(tmp.newFile()+"/x");
	click(button(f,"Ok"));
	waitFor(() -> f.warningDialog!=null && f.warningDialog.isVisible());
	assertTrue(f.warningDialog.label.getText().endsWith("can not be created"));
	click(f.warningDialog.okbutton);
	waitFor(() -> !f.warningDialog.isVisible());
	File dir=new File(tmp.getRoot(),"gui/XEP");
	// Array, so the listener can set it.
	boolean[] written={false};
	f.addContainerListener(new ContainerAdapter() {
	    public void componentAdded(ContainerEvent e) {
		// Checked when Finish appears, proving the files were written first.
		if(e.getChild()==button(f,"Finish")) written[0]=new File(dir,"build.xml").exists();
	    }
	});
	f.installPath.setText(dir.getPath());
	click(button(f,"Ok"));
	waitFor(() -> button(f,"Finish")!=null);
	assertTrue("Finish shown before the files were written",written[0]);
	assertTrue(Conf.numFiles>0);
	assertEquals(Conf.numFiles,Frames.processBarValue);
	f.unpack.join();
	assertTrue(new File(dir,"xep.sh").exists());
	assertTrue(new File(dir,"lib/xep.jar").exists());
    }
}
