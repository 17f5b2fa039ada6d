import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Extracts the records of the setup.data resource into the install directory on its own thread,
 * then turns the platform's script templates into final scripts.
 */
public class Unpack extends Thread {
    Frames frame;
    String xepJar=null;
    String path;
    public Unpack() {
    }

    public Unpack(Frames frame) {
	this.path=null;
	this.frame=frame;
    }

    public Unpack(String path) {
	this.path=path;
	this.frame=null;
    }
    
    public Unpack(String path, Frames frame) {
	this.path=path;
    }
    
    public void setPath(String path) {
	this.path = path;
    }
    /**
     * Decides which records are not installed. On Windows: shell scripts, and the .bat variant for
     * the other JVM (-sun under the Microsoft JVM, -ms otherwise). Elsewhere: all .bat files.
     * getNumFiles and run both use this rule, so the count matches the progress.
     */
    boolean skip(String filename) {
	if(Conf.winOS) {
	    if(filename.endsWith(".sh")) return true;
	    if(Conf.msJvm) {
		if(filename.endsWith(".bat") && filename.indexOf("-sun")!=-1) return true;
	    } else {
		if(filename.endsWith(".bat") && filename.indexOf("-ms")!=-1) return true;
	    }
	} else
	    if(filename.endsWith(".bat")) return true;
	return false;
    }
    /**
     * Replaces every occurrence, left to right, by recursing on the rewritten string.
     */
    String replaceS(String str, String find, String repl) {
	int start=str.indexOf(find);
	if(start==-1) return str;
	return replaceS(str.substring(0,start)+repl+str.substring(start+find.length()),find,repl);
    }
    /**
     * Copies a template, substituting XEP_JAR, %JAVA_HOME% and %XEP_HOME% on each line, then
     * deletes the template. A missing template is ignored.
     */
    void replace(String from, String to) throws IOException {
	if(!new File(from).exists()) return;
	RandomAccessFile reader=new RandomAccessFile(from,"r");
	FileOutputStream writer=new FileOutputStream(to);
	String line;
	while((line=reader.readLine())!=null) {
	    // On Windows, lines end in "\n" under the Microsoft JVM and "\r\n" otherwise. In the other
	    // branch winOS is false, so lines always end in "\n".
	    if(Conf.winOS)	
		writer.write(
				(
					replaceS(
						replaceS(
							replaceS(line,"XEP_JAR",xepJar),"%JAVA_HOME%",Conf.javaHome
						),"%XEP_HOME%",Conf.installPath
					)+(Conf.msJvm ? "\n" : "\r\n")
				).getBytes()
		);
	    else writer.write((
				(
					replaceS(
						replaceS(
							replaceS(line,"XEP_JAR",xepJar),"%JAVA_HOME%",Conf.javaHome
						),"%XEP_HOME%",Conf.installPath
					)+(Conf.winOS && !Conf.msJvm ? "\r\n" : "\n")
				)).getBytes());
	}
	writer.close();
	reader.close();
	new File(from).delete();
    }
    /**
     * Walks setup.data without writing anything. Each record holds a 2-byte little-endian name
     * length, the name bytes, one flags byte, a 4-byte little-endian size, then the content. E.g.
     * length bytes 10, 0 give 10; size bytes 0, 16, 0, 0 give 4096.
     */
    public int getNumFiles() {
	int setupfileNo = 0;
	try {
	    if(ClassLoader.getSystemResource("setup.data")==null) throw new FileNotFoundException("setup.data");
	    DataInputStream inpFile=new DataInputStream(
		ClassLoader.getSystemResourceAsStream("setup.data")
	    );
	    byte[] data;
	    String filename;
	    int pathSize;
	    while((pathSize=inpFile.read())!=-1) {
		data=new byte[pathSize+inpFile.read()*256];
	    	inpFile.readFully(data);
	    	filename=new String(data);
	    	// The flags byte is not needed for counting.
	    	inpFile.skip(1);
	    	int fileSize=inpFile.read()+inpFile.read()*256+inpFile.read()*256*256+inpFile.read()*256*256*256;
	    	inpFile.skip(fileSize);
	    	if(!skip(filename)) setupfileNo++;
	    }
	    inpFile.close();
	} catch(IOException e) {
	    if(e instanceof FileNotFoundException) {
		if(Conf.consoleInterface) System.err.println("Error: broken file setup.data");
		else frame.showWarning("Broken file setup.data\nInstallation aborted");
	    } else
		System.err.println("Error: "+e);
	    System.exit(1);
	}
	return setupfileNo;
    }
    
    /**
     * Both the install directory and its tmp subdirectory are created before anything is
     * extracted.
     */
    public void run() {
	String name=null;
	try {
	    File file=new File(path);
	    if(!file.exists() && !file.mkdirs()) throw new IOException("Can not create directory '"+path+"'");
	    File tmpDir=new File(path+"/tmp");
	    if(!tmpDir.exists() && !tmpDir.mkdirs()) throw new IOException("Can not create directory '"+path+"/tmp'");
	    DataInputStream inpFile=new DataInputStream(
		ClassLoader.getSystemResourceAsStream("setup.data")
	    );
	    int b=0;
	    byte[] data;
	    while((b=inpFile.read())!=-1) {
	        data=new byte[b+inpFile.read()*256];
	  	    inpFile.readFully(data);
	  	    name=new String(data);
		int flags=inpFile.read();
		boolean zipped=(flags&1)!=0;
		boolean saveOld=(flags&2)!=0;
	  	    int fileSize=inpFile.read()+inpFile.read()*256+inpFile.read()*256*256+inpFile.read()*256*256*256;
	  	    // Content is read even for skipped records, so the stream stays at the start of the
	  	    // next record.
	  	    data=new byte[fileSize];
	  	    inpFile.readFully(data);
	  	    if(skip(name)) continue;
	  	    // Must run before slashes become backslashes, since it looks for "/xep". E.g.
	  	    // "lib/xep.jar" gives "xep.jar", later substituted for XEP_JAR.
	  	    int jarPos=name.lastIndexOf("/xep");
	  	    if(jarPos!=-1 && name.endsWith(".jar")) 
			xepJar=name.substring(jarPos+1);
	  	    if(Conf.winOS) name=name.replace('/','\\');
		// An existing file is kept as name.old. If that exists too, it becomes name.oldN, using
		// the lowest free N from 0.
		if(saveOld) {
		    File oldFile=new File(path,name);
		    if(oldFile.exists()) {
			String oldFilename="";
			if(new File(path,name+".old").exists()) {
			    int n=0;
			    while(new File(path,name+".old"+n).exists()) n++;
			    oldFilename=name+".old"+n;
			}
			else oldFilename=name+".old";
			oldFile.renameTo(new File(path,oldFilename));
			if(Conf.consoleInterface) 
			    System.out.println("File '"+oldFile.getAbsolutePath()+
				"' renamed to '"+(new File(path,oldFilename)).getAbsolutePath()+"'");
			else
			    frame.showWarning("File '"+oldFile.getAbsolutePath()+
				"' renamed to '"+(new File(path,oldFilename)).getAbsolutePath()+"'");
		    }
		}
	  	    File newfile=new File(path,name);
	  	    (new File(newfile.getParent())).mkdirs();
	  	    BufferedOutputStream out=new BufferedOutputStream(
			new FileOutputStream(newfile)
	  	    );
	  	    // Progress is reported before the content is written.
	  	    if(Conf.consoleInterface) { System.out.println(newfile.getCanonicalPath()); Console.increaseProcessedFiles(); }
	  	    else {
		   	 Frames.processedFile(newfile.getCanonicalPath());
			 frame.increaseProcessBar();
		    }
		    // With the zipped bit set, the content is written as text. On Windows a "\r" is
		    // inserted before each "\n" that lacks one; elsewhere every "\r" is dropped. The first
		    // byte has no predecessor, so it is written as is.
		    if(zipped) {
			if(Conf.winOS) {
			    int i=1;
			    if(fileSize>0) out.write(data[0]);
			    while(i<fileSize) {
			    	if(data[i]=='\n' && data[i-1]!='\r') out.write('\r');
				out.write(data[i]);
				i++;
			    }
			} else {
			    for(int i=0;i<fileSize;i++) if(data[i]!='\r') out.write(data[i]);
			}
		    } else out.write(data);
		out.close();
	    }
	    inpFile.close();
	    // Runs after all records, so xepJar holds the last matching jar name.
	    if(Conf.winOS) {
		if(Conf.msJvm) { 
		    replace(file+"\\run-ms.bat",file+"\\run.bat");    
		    replace(file+"\\transform-ms.bat",file+"\\transform.bat");
		    replace(file+"\\validate-ms.bat",file+"\\validate.bat");
		    replace(file+"\\xep-ms.bat",file+"\\xep.bat");
		    replace(file+"\\build-ms.bat",file+"\\build.bat");
		} else {
		    replace(file+"\\run-sun.bat",file+"\\run.bat");    
		    replace(file+"\\transform-sun.bat",file+"\\transform.bat");
		    replace(file+"\\validate-sun.bat",file+"\\validate.bat");
		    replace(file+"\\xep-sun.bat",file+"\\xep.bat");
		    replace(file+"\\build-sun.bat",file+"\\build.bat");
		}
	    } else {
		replace(file+"/run-unix.sh",file+"/run.sh");    
		replace(file+"/transform-unix.sh",file+"/transform.sh");
		replace(file+"/validate-unix.sh",file+"/validate.sh");
		replace(file+"/xep-unix.sh",file+"/xep.sh");
		replace(file+"/build-unix.sh",file+"/build.sh");
	    }
	    // Uses File.separator, so it applies on every platform.
	    replace(file+File.separator+"build.xml.orig",file+File.separator+"build.xml");
	    if(!Conf.consoleInterface) frame.initFinishMessages();

	} catch(IOException e) {
	    // A missing-file error is reported as a failure to copy the current record. Any error ends
	    // the process with status 1.
	    System.out.println(e.toString());
	    if(e instanceof FileNotFoundException) {
		String msg="Can not copy "+name+" to "+path;
		if(Conf.consoleInterface) System.err.println("Error: "+msg);
		else frame.showWarning(msg+"\nInstallation aborted");
	    } else
	    	System.err.println("Error: "+e);
	    System.exit(1);
	}
	System.out.println("XEP installation successful");
    }
}
