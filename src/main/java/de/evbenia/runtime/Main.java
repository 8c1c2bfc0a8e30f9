package de.evbenia.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Starts up the EVBENIA workbench
 */
public class Main {
    /**
     * The symbolic name of the runtime bundle, used to locate the launcher jar.
     */
    private static final String SYMBOLIC_NAME = "de.evbenia.runtime";
    
    /**
     * The maximum size to which the heap can grow in the child VM.
     */
    private static final String HEAP_SPACE = "-Xmx1G";
    
    /**
     * Must this be run as part of a JUnit test?  This needs to be changed manually.
     */
    public static final boolean TEST = false;
  
    /**
     * The file that will be used to log errors
     */
    public static File logFile = null;
    
    /**
     * The stream used by logging functions
     */
    private static BufferedWriter log = null;
    
    /**
     * True if writing to a new log file, false otherwise
     */
    private static boolean newSession = true;
    
    /**
     * The directory or path relative to the install location that contains modules.
     */
    public static String MODULES_DIR = "../modules/";
    
    /**
     * The directory in which the bundles for this session reside.
     */
    private static File bundleDir;
    
    /**
     * The directory containing the framework
     */
    public static URL installLocation;
    
    /**
     * Holds the singleton
     */
    private static Main singleton;
    
    /**
     * We use this list instead of directly reading the bundles from
     * a directory when in a unit test context.
     */
    public static List<String> bundleNames = new ArrayList<String>();
    static {
        bundleNames.add("de.evbenia.admin");
        bundleNames.add("de.evbenia.admin.ui");
        bundleNames.add("de.evbenia.core.ui");
        bundleNames.add("de.evbenia.core.utilities");
        bundleNames.add("de.evbenia.forms");
        bundleNames.add("de.evbenia.forms.ui");
        bundleNames.add("de.evbenia.i18n");
        bundleNames.add("de.evbenia.import");
        bundleNames.add("de.evbenia.import.ui");
        bundleNames.add("de.evbenia.import2.ui");
        bundleNames.add("de.evbenia.model");
        bundleNames.add("de.evbenia.model.ui");
        bundleNames.add("de.evbenia.persistence");
        bundleNames.add("de.evbenia.resources.ui");
        bundleNames.add("de.evbenia.startup");
        bundleNames.add("de.evbenia.support");
        bundleNames.add("de.evbenia.tableview");
        bundleNames.add("de.evbenia.tableview.ui");
        bundleNames.add("de.evbenia.workbench");
    }
    
    /**
     * Manages the bundles
     */
    private BundleAdaptor adaptor;
    
    /**
     * The exit code reported when the bundles are stopped
     */
    private int exitCode = 0;
    
    /**
     * Constructs an instance of Main
     */
    public Main() {
        if (singleton!=null)
            //only one instance of Main may be created per VM
            throw new InternalError("try to create more than one Main instances in one VM");
        singleton=this;
    }
    
    /**
     * Tokenizes the String and then launches the VM
     * @param args a space separated String array of command line arguments
     */
    public static void main(String args) {
        Vector<String> tokens = new Vector<String>(5);
        // Splits on single spaces only, so an argument cannot contain a space. Runs of spaces
        // yield no empty tokens.
        StringTokenizer st = new StringTokenizer(args," ");
        while (st.hasMoreTokens())
            tokens.addElement(st.nextToken());
        main(tokens.toArray(new String[tokens.size()]));
    }    
    
    /**
     * Creates the singleton and launches the VM
     * @param args an array of command line arguments
     */
    public static void main(String args[]) {
        int exitCode = 0;
        
        // The finally block runs even after the return in catch, so the VM always exits. If run()
        // did not complete, exitCode is still 0.
        try {
            Main main = new Main();
            singleton = main;
            exitCode = main.run(args);
        } catch (Throwable e) {
            //leave this trace in since no logging may have taken place before this point
            e.printStackTrace();
            return;
        } finally {
            System.exit(exitCode);
        }
        
    }
    
    /**
     * Returns the singleton.
     * @return null if the platform is not running, otherwise the running Main instance
     */
    public static Main getDefault() {
        return singleton;
    }
    
    /**
     * Causes EVBENIA to restart
     * @param args the command line arguments
     * @throws BundleException if the modules have not been initialized, the runtime bundle is not
     *             found or the new runtime cannot be started
     */
    public static void newRuntime(String[] args) throws BundleException {
        // bundleDir is set only by initializeModules, so a restart is refused before startup.
        if (bundleDir==null)
            throw new BundleException("Cannot create a new runtime before modules are initialized.");
        try {
            String[] cmd = null;
            String[] params = new String[2];
            // Only the first two arguments are passed on. Missing ones become empty strings.
            params[0] = args.length>0?args[0]:"";
            params[1] = args.length>1?args[1]:"";
            String osname = System.getProperty("os.name");
            String runtime = getRuntimeBundle();
            if (runtime==null)
                throw new BundleException("Cannot find the runtime bundle.");

            // On Windows the command goes through "cmd /c", so the shell resolves "java".
            if (osname.toLowerCase().indexOf("windows")>-1)
                cmd = new String[] {"cmd",
                                    "/c",
                                    "java",
                                    HEAP_SPACE,
                                    "-cp",
                                    runtime,
                                    Main.class.getName(),
                                    params[0],
                                    params[1]};
            else
                cmd = new String[] {"java",
                                    HEAP_SPACE,
                                    "-cp",
                                    runtime,
                                    Main.class.getName(),
                                    params[0],
                                    params[1]};
            // The child process is started and not waited for. Its output is not read.
            Runtime.getRuntime().exec(cmd);
        } catch (java.io.IOException e) {
            throw new BundleException("Cannot start a new runtime.", e);
        }
    }

    /**
     * Gets the path to the launch bundle
     * @return the path to the launch bundle, or null if it can't be found
     * @throws BundleException if the install location is not yet known
     */
    public static String getRuntimeBundle() throws BundleException {
        File bundleDir = null;

        if (installLocation==null)
            throw new BundleException("Cannot create a new runtime before modules are initialized.");
        bundleDir = new File(installLocation.getFile());

        // First pass searches the install location. The second searches MODULES_DIR relative to
        // it.
        for (int i = 0; i < 2; i++) {
            String[] files = bundleDir.list();
            List<String> bundles = new ArrayList<String>();
            for (String fileName : files) {
                if (fileName.endsWith(".jar")) {
                    // Strip ".jar" and any "_version" suffix to get the bundle name, e.g.
                    // "de.evbenia.model_1.0.2.jar" becomes "de.evbenia.model". searchFor then
                    // picks the highest version of that name.
                    fileName = fileName.substring(0,fileName.length()-4);
                    int pos = fileName.lastIndexOf("_");
                    if (pos>0)
                        fileName = fileName.substring(0,pos);
                    String add = searchFor(fileName,bundleDir.getAbsolutePath());
                    // Several versions of one bundle resolve to the same path, so each bundle is
                    // listed only once. A jar that searchFor does not match gives null.
                    if (add!=null && !bundles.contains(add))
                        bundles.add(add);
                }
            }

            for (String bundle : bundles) {
                // The jar's file name is matched as searchFor matches it, so a directory name
                // containing the symbolic name does not match.
                String name = new File(bundle).getName();
                if (isMatchingCandidate(SYMBOLIC_NAME,name.substring(0,name.length()-4),bundleDir))
                    return bundle;
            }

            if (!"".equals(MODULES_DIR)) {
                try {
                    bundleDir = new File(new File(bundleDir, MODULES_DIR).getCanonicalPath());
                } catch (IOException e) {
                    return null;
                }
            }
        }

        return null;
    }
    
    /**
     * Causes EVBENIA to start up and run
     * @param args command line arguments
     * @return an exit code
     */
    public int run(String[] args) {
        File bundleDir = null;
        int result = 0;
        String err = null;
        
        try {
            bundleDir = initializeModules(args,true);

            //wait on this object so that it doesn't return until we exit
            if (adaptor!=null)
                keepRunning();
        } catch (Throwable t) {
            log("Exception launching the EVBENIA workbench",t);
            err = "An error has occurred";
            if (Main.logFile==null)
                err+=" and could not be logged: \n"+t.getMessage();
            else
                err+=".  See the log file\n"+Main.logFile.getAbsolutePath();
            result = IApplication.EXIT_ERROR;
        } finally {
            // EXIT_RESTART, set by stop() from stopBundles(), asks for a relaunch of the workbench.
            if (bundleDir!=null && exitCode==IApplication.EXIT_RESTART) {
                result = IApplication.EXIT_RESTART;
                // Outside tests the launcher is looked for one level above the bundle directory.
                File parent = isTest()?bundleDir:bundleDir.getParentFile();
                List<String> files = Arrays.asList(parent.list());
                String program = null;
                for (Iterator<String> i = files.iterator(); i.hasNext();) {
                    String fileName = i.next();
                    if (fileName.startsWith("evbenia") && fileName.endsWith("exe")) {
                        File check = new File(parent,fileName);
                        if (check.canExecute()) {
                            try {
                                program = check.getCanonicalPath();
                                // A path with spaces is quoted because exec(String) splits the
                                // command on whitespace.
                                if (program.contains(" "))
                                    program = "\""+program+"\"";
                                break;
                            } catch (IOException e) { /*suppress*/ }                            
                        }
                    }
                }
                // With no launcher executable, fall back to an ".app" path found in the bundle
                // directory and start a new instance of it with "open -n -a".
                if (program==null) {
                    String name = bundleDir.getAbsolutePath();
                    int pos = name.indexOf(".app");
                    if (pos>0) {
                        name = name.substring(0,pos+4);
                        program = "open -n -a "+name;
                    }
                }
            
                try {
                    if (program!=null)
                        Runtime.getRuntime().exec(program);
                } catch (IOException e) {
                    log("Exception restarting the EVBENIA workbench",e);
                }
            }

            // The error text goes to standard output after any relaunch attempt.
            if (err!=null)
                System.out.println(err);
        }

        return result;
    }
    
    /**
     * Causes the VM to wait for the adaptor to finish its work.
     */
    public void keepRunning() {
        // Blocks the launching thread until stop() has cleared adaptor and called notifyAll, or the
        // thread is interrupted. A stop before the wait or a spurious wakeup does not end it wrongly.
        synchronized (this) {
            try {
                while (adaptor!=null)
                    this.wait();
            } 
            catch (InterruptedException e) { /* suppress */ }
        }
    }
    
    /**
     * Stops the bundles
     */
    public void stop() {
        if (adaptor!=null) {
            try {
                exitCode = adaptor.stopBundles();
            } catch (Exception e) {
                log("Exception finishing EVBENIA",e);
                String message = "An error has occurred";
                if (Main.logFile==null)
                    message+=" and could not be logged: \n"+e.getMessage();
                else
                    message+=".  See the log file\n"+Main.logFile.getAbsolutePath();                
                System.out.println(message);
            } finally {
                // Cleared even when stopping fails, so a second stop() only wakes the waiting
                // thread.
                adaptor = null;
            }
        }

        // Wakes keepRunning() so run() can return the exit code.
        synchronized (this) {
            notifyAll();
        }
    }
    
    /**
     * Called to start up the modules
     * @param args the command line arguments
     * @param start start the modules if true, otherwise perform shallow startup.
     * @return the directory containing the jars.
     * @throws Throwable if anything goes wrong 
     */
    public File initializeModules(String[] args, boolean start) throws Throwable {
        List<String> bundles = new ArrayList<String>();
        
        Main.installLocation = getInstallLocation();
        if (installLocation==null)
            throw new RuntimeException("Cannot resolve install location.");
        bundleDir = new File(installLocation.getFile());
        if (!"".equals(MODULES_DIR))
            bundleDir = new File(new File(bundleDir,MODULES_DIR).getCanonicalPath());
        // In test mode the bundles are looked for two directories above the modules directory, and
        // entries are matched by exact name against bundleNames.
        if (isTest())
            bundleDir = bundleDir.getParentFile().getParentFile();
        if (!bundleDir.exists())
            throw new FileNotFoundException("Dir not found: "+bundleDir);    
            
        adaptor = new BundleAdaptor();
        for (String name : bundleDir.list()) {
            if (isTest()) {
                if (bundleNames.contains(name))
                    bundles.add(name);
            } else {
                if (name.endsWith(".jar")) {
                    name = name.substring(0,name.length()-4);
                    int pos = name.lastIndexOf("_");
                    if (pos>0)
                        name = name.substring(0,pos);
                    String add = searchFor(name,bundleDir.getAbsolutePath());
                    // searchFor gives null for a jar whose name has no version after its '_'.
                    if (add!=null && !bundles.contains(add))
                        bundles.add(add);
                }
            }
        }
        
        for (String bundle : bundles) {
            // Test entries are names relative to bundleDir. Otherwise searchFor already returned
            // absolute paths.
            if (isTest())
                adaptor.createBundle(new File(bundleDir, bundle));
            else
                adaptor.createBundle(new File(bundle));
        }
        
        adaptor.initializeBundles(args,start);
        return bundleDir;
    }
    
    // ------------------------------
    // Support
    // ------------------------------
    /**
     * Returns the install location
     * @return the install location
     */
    private static URL getInstallLocation() {
        ProtectionDomain pd = Main.class.getProtectionDomain();
        CodeSource cs = null;
        URL codeURL = null;
        
        if (pd!=null)
            cs = pd.getCodeSource();
        if (cs!=null)
            codeURL = cs.getLocation();
        if (codeURL==null)
            return null;
        
        String file = decode(codeURL.getFile());   
        file = new File(file).getAbsolutePath().replace('\\','/');
        if (File.separatorChar=='\\') { //invariant - drive letter is always lower case
            if (Character.isUpperCase(file.charAt(0))) {
                char[] chars = file.toCharArray();
                chars[0] = Character.toLowerCase(chars[0]);
                // The drive letter is lowered so the same install directory always produces the
                // same string, whichever case the class loader reported.
                file = new String(chars);
            }
        }
        // For a jar, keep only the directory with its trailing slash, e.g.
        // "c:/app/plugins/runtime.jar" becomes "c:/app/plugins/".
        if (file.toLowerCase().endsWith(".jar"))
            file = file.substring(0,file.lastIndexOf("/")+1);
        try {
            return new URL(codeURL.getProtocol(),codeURL.getHost(),codeURL.getPort(),file);
        } 
        catch (MalformedURLException e) {
            return null;            
        }
    }
    
    /**
     * Handles decoding of the URL
     * @param urlString a file path
     * @return the decoded path
     */
    protected static String decode(String urlString) {
        try {
            Method decode = URLDecoder.class.getDeclaredMethod("decode",new Class[]{String.class, String.class});
            // URLDecoder turns '+' into a space, but in a file path '+' is literal, so it is
            // escaped first: "/a+b%20c" becomes "/a%2Bb%20c", which decodes to "/a+b c".
            if (urlString.indexOf('+')>=0) {
                int len = urlString.length();
                StringBuffer buf = new StringBuffer(len);
                for (int i = 0; i < len; i++) {
                    char c = urlString.charAt(i);
                    if (c=='+')
                        buf.append("%2B");
                    else
                        buf.append(c);
                }
                urlString = buf.toString();
            }
            Object result = decode.invoke(null,new Object[]{urlString,"UTF-8"});
            if (result!=null)
                return (String)result;
        } catch (Exception e) { /* suppress */ }
        
        // Fallback decoding, reached only if the reflective call fails. It turns each %XX into one
        // byte and reads the result as UTF-8.
        boolean replaced = false;
        byte[] encodedBytes = urlString.getBytes();
        int encodedLength = encodedBytes.length;
        byte[] decodedBytes = new byte[encodedLength];
        int decodedLength = 0;
        for (int i = 0; i < encodedLength; i++) {
            byte b = encodedBytes[i];
            if (b=='%') {
                // A '%' needs two more bytes after it, e.g. "x%4" is rejected while "x%41" is
                // accepted.
                if (i+2>=encodedLength)
                    throw new IllegalArgumentException("Malformed URL (\""+urlString+"\"): % must be followed by 2 digits.");                        
                byte enc1 = encodedBytes[++i];
                byte enc2 = encodedBytes[++i];
                b = (byte)((hexToByte(enc1)<<4)+hexToByte(enc2));
                replaced = true;
            }
            decodedBytes[decodedLength++] = b;
        }
        // Without any '%' the input is returned as it is, skipping the byte round trip.
        if (!replaced)
            return urlString;
        try {
            return new String(decodedBytes,0,decodedLength,"UTF-8");
        } 
        catch (UnsupportedEncodingException e) { return new String(decodedBytes,0,decodedLength); }
    }    
    
    /**
     * Converts a hex digit to its value
     * @param b the hex digit
     * @return the decoded value
     */
    private static int hexToByte(byte b) {
        // Accepts only the ASCII digits '0'-'9' and the letters 'A'-'F' in either case. Anything
        // else throws.
        switch(b) {
            case 0x30 : return 0;
            case 0x31 : return 1;
            case 0x32 : return 2;
            case 0x33 : return 3;
            case 0x34 : return 4;
            case 0x35 : return 5;
            case 0x36 : return 6;            
            case 0x37 : return 7;            
            case 0x38 : return 8;
            case 0x39 : return 9;            
            case 0x41 : case 0x61 :  return 10;            
            case 0x42 : case 0x62 : return 11;            
            case 0x43 : case 0x63 : return 12;            
            case 0x44 : case 0x64 : return 13;            
            case 0x45 : case 0x65 : return 14;
            case 0x46 : case 0x66 : return 15;            
        }
        throw new IllegalArgumentException("Switch error decoding URL");        
    }    
    
    /**
     * Searches for a candidate file that matches target.
     * @param target the search string
     * @param start the starting directory
     * @return a file reference or null
     */
    private static String searchFor(final String target, String start) {
        final File startDir = new File(start);
        String[] candidates = startDir.list();
        File file = null;
        String candidate = null;
        
        if (candidates==null)
            return null;
        
        List<String> matches = new ArrayList<String>(2);
        for (int i = 0; i < candidates.length; i++) {
            candidate = candidates[i];
            file = new File(startDir,candidate);
            if (file.isFile()) {
                //same as name or name_dddddd where dddddd is some integer and candidate is jar file name
                //NB: file.isFile() ensures the candidate is not a directory
                if (candidate.endsWith(".jar")) {
                    int pos = candidate.lastIndexOf('.');
                    candidate = candidate.substring(0,pos);
                    if (isMatchingCandidate(target,candidate,startDir))
                        matches.add(candidate+".jar");
                }
            }
        }
        
        String[] cand = matches.toArray(new String[matches.size()]);
        int maxIndex = findMax(target,cand);
        
        if (maxIndex==-1)
            return null;

        File found = new File(start,cand[maxIndex]);
        String result = found.getAbsolutePath().replace(File.separatorChar,'/');
        result += found.isDirectory()?"/":"";
        
        return result;
    }
    
    /**
     * Finds the maximum value
     * @param basename the name prefix preceding the version
     * @param candidates an array of candidate version strings
     * @return an array position
     */
    private static int findMax(String basename, String[] candidates) {
        int result = -1;
        Object[] max = null;
        
        for (int i = 0; i < candidates.length; i++) {
            String version = "";
            String name = candidates[i]!=null?candidates[i]:"";
            
            // The "name_" prefix is stripped so only the version is parsed. A bare name leaves ""
            // and thus 0.0.0, so any versioned jar outranks an unversioned one.
            if (basename==null) {
                version = name;
            } else if (name.startsWith(basename+"_")) {
                version = name.substring(basename.length()+1);
            }
            Object[] candidate = getVersionElements(version);
            if (max==null) {
                result = i;
                max = candidate;
            } else {
                // Only a strictly greater version replaces the current one, so among equal
                // versions the first in the list wins. Returns -1 only for an empty array.
                if (compareVersion(max,candidate)<0) {
                    result = i;
                    max = candidate;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the version
     * @param version the file name
     * @return the version as an array of elements
     */
    private static Object[] getVersionElements(String version) {
        if (version.endsWith(".jar"))
            version = version.substring(0,version.length()-4);
        // Missing parts default to 0 and "". "1.2.3.qualifier" gives {1,2,3,"qualifier"}, and
        // "1.x" gives {1,0,0,""} because a non-numeric token stops parsing.
        Object[] result = {new Integer(0), new Integer(0), new Integer(0), ""};
        StringTokenizer st = new StringTokenizer(version, ".");
        int i = 0;
        while (st.hasMoreTokens() && i < 4) {
            String token = st.nextToken();
            if (i<3) {
                try {
                    result[i++] = new Integer(token);
                }catch (Exception e) { break;}
            } else {
                    result[i++] = token;
            }
        }
        
        return result;
    }
    
    /**
     * Performs the comparison of two version arrays
     * @param v0 the first operand
     * @param v1 the second operand
     * @return a value < 0 of the first has lower precedence than the second
     */
    private static int compareVersion(Object[] v0, Object[] v1) {
        int result = ((Integer)v0[0]).compareTo((Integer)v1[0]);
        if (result!=0)
            return result;
        
        result = ((Integer)v0[1]).compareTo((Integer)v1[1]);
        if (result!=0)
            return result;        
        
        result = ((Integer)v0[2]).compareTo((Integer)v1[2]);
        if (result!=0)
            return result;        

        // The qualifier is compared as text, so "9" ranks above "10".
        return ((String)v0[3]).compareTo((String)v1[3]);
    }
    
    /**
     * Liberal check for match
     * @param target the bundle name
     * @param candidate the file name without extension
     * @param start the directory containing the candidate
     * @return true if the candidate is the target or the target followed by a version
     */
    private static boolean isMatchingCandidate(String target, String candidate, File start) {

        // Accepts the bare name, or the name plus "_" plus a version that holds at least one dot.
        // For target "de.evbenia.model", "de.evbenia.model_1.0.2" matches.
        // "de.evbenia.model_x_1.0" fails because its last '_' before the final dot is not right
        // after the name. "de.evbenia.model_10" fails because its last dot lies inside the name.
        if (candidate.equals(target))
            return true;
        if (!candidate.startsWith(target+"_"))
            return false;

        int tlen = target.length();
        int us = candidate.lastIndexOf('_');
        int dot = candidate.lastIndexOf('.');
        if (dot<tlen)
            return false;
        // Walk back to the last '_' before the final dot, so underscores inside a qualifier do not
        // count.
        while (us>dot)
            us = candidate.lastIndexOf('_',us-1);
        if (us==tlen)
            return true;

        return false;

    }
    
    /**
     * Prints the passed object to the log file
     * @param txt the text
     */
    static synchronized void log(Object txt) {
        Main.log(txt, null);
    }
    
    /**
     * Prints the passed object to the log file
     * @param txt the text
     * @param error - The exception which is logged.
     */
    static synchronized void log(Object txt, Throwable error) {
        try {
            openLogFile();
            
            try {
                // The header is written only once per VM, before the first message.
                if (newSession) {
                    String headline = "EVBENIA System error log created: "+ SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date());
                    log.write(headline);  
                    log.newLine();
                    log.write("------------------------------------------------------------------------------");
                    log.newLine();
                    newSession = false;
                }
                log.write(txt + ":");
                log.newLine();
                if (error!=null) {
                    log.newLine();
                    error.printStackTrace(new PrintWriter(log));
                }
            } finally {
                // Each call opens the file in append mode and closes it again. The finally at the
                // end resets log, so the next call reopens the file.
                if (logFile==null) {
                    if (log!=null)
                        log.flush();
                } else {
                    if (log!=null) {
                    	log.flush();
                    	log.close();
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("An exception occurred while writing to the platform log:");
            e.printStackTrace(System.err);
            System.err.println("Logging to the console instead.");
            try {
                // Console fallback prints the message and the stack trace of error.
                log = logForStream(System.err);
                log.write(txt + ":");
                log.newLine();
                if (error!=null) {
                    error.printStackTrace(new PrintWriter(log));
                }
                log.flush();
                return;
            } catch (Exception e2) {
                System.err.println("An exception occurred while logging to the console:");
                e2.printStackTrace(System.err);
            }
        } finally {
            log = null;
        }
    }

    
    /**
     * Opens the logfile
     * @throws IOException if the log file can't be opened.
     */
    private static void openLogFile() throws IOException {
        computeLogFileLocation();
        try {
            log = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile.getAbsolutePath(), true), "UTF-8"));
        } catch (IOException ioe) {
            // Reset so the next call computes a fresh file name.
            logFile = null;
            throw ioe;
        }
    }
    
    /**
     * Computes the location of the log file.
     */
    private static void computeLogFileLocation() {
        // The name is computed once per VM, so all messages of a session go to one file. It is
        // "error_" plus a 14-digit year-to-second timestamp, in the parent of the install
        // directory.
        if (logFile == null) {
            URL installLocation = getInstallLocation();
            // With no install location, logFile stays null.
            if (installLocation==null)
                return;
            File logDir = new File(installLocation.getFile()).getParentFile();
            logDir.mkdirs();
            logFile = new File(logDir, "error_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".log");
        }
    }
    
    /**
     * Returns a writer for the given stream
     * @param output the output stream
     * @return the writer
     */
    private static BufferedWriter logForStream(OutputStream output) {
        try {
            return new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new BufferedWriter(new OutputStreamWriter(output));
        }
    }
    
    /**
     * Returns true if the platform is running in test mode
     * @return true if the platform is running in test mode
     */
    public static boolean isTest() {
        return TEST;
    }

}
