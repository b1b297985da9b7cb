package com.google.gsa;

import com.google.krb5.Krb5Credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.buffer.BoundedFifoBuffer;
import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class implements an http client for testing a GSA connector
 */
public class Sniffer extends IWebProcess implements Runnable {

    public Object snifferLock = new Object(); //lock to use in other classes
    private BoundedFifoBuffer queue = null;
    private volatile boolean stop = false;
    private volatile boolean requestInProcess = false;
    private static Sniffer sniffer = null;
    private Hashtable variables = null; //variable names and values
    private InputProvider inputProvider = null;
    private static Logger logger = null;

    private Sniffer() {
        setIsSpnego(true);
    }

    /**
     * Returns an instance of the Sniffer
     * 
     * @return a Sniffer object
     */
    public static Sniffer getInstance() {
        if (sniffer == null) {
            sniffer = new Sniffer();
        }
        return sniffer;
    }

    /**
     * Load a type of inputProvider from file
     * 
     * @param inputProviderPath
     *                the complete path of the Class implementing the
     *                InputProvider interface
     */
    public void loadInputProvider(String inputProviderPath) {
        try {
            // If loading fails the error is only logged and inputProvider keeps its previous
            // value, which may be null.
            inputProvider = (InputProvider) Class.forName(inputProviderPath).newInstance();
        } catch (InstantiationException ie) {
            logger.error(ie.getMessage());
        } catch (IllegalAccessException iae) {
            logger.error(iae.getMessage());
        } catch (ClassNotFoundException cnfe) {
            logger.error(cnfe.getMessage());
        }
    }

    /**
     * get the hashtable of variables
     * 
     * @return the hashtable of variables
     */
    public Hashtable getVariables() {
        return variables;
    }

    /**
     * Creates a new http client connection.
     * 
     */
    public void launch() {
        // Each launch starts with a new queue, a new variable table and stop cleared, and then
        // starts a new worker thread.
        queue = new BoundedFifoBuffer();
        variables = new Hashtable();
        stop = false;
        logger.info("Launching HTTP client");
        Thread runner = new Thread(this);
        runner.start();
    }

    /**
     * Method called by a thread when it starts.
     * 
     * Take a feed from the queue and process it.
     */
    public void run() {
        // The temp folder is created here because each reply is written to
        // tmp/snifferRequestN.html.
        File temp = new File("tmp/");
        InputStream isr = null;
        if (!temp.exists()) {
            temp.mkdir(); 
        }
        Request request = null;

        try {
            while (true) {
                synchronized (queue) {
                    // The thread waits at most once per pass. Requests already queued when stop is
                    // set are still run, and the loop ends only when it wakes and finds the queue
                    // empty.
                    if (queue.isEmpty() && !stop) { //if there is no item to retrive and no command to stop
                        queue.wait(); //wait until there is something
                    }

                    if (queue.isEmpty()) { //if there is still nothing, interrupt
                        break;
                    }

                    // The whole request, including sending it and copying the reply, runs while
                    // this thread holds the queue lock. A caller of sendRequest therefore blocks
                    // until the current reply has been handled.
                    request = (Request) queue.remove();
                    logger.info("Sending HTTP request [" + request.getType() + ", " + request.getUrl() + "]");
                    requestInProcess = true;
                    HttpMethodBase method = null;

                    try {
                        
                        method = sendRequest(request.getCredentials(), request.getType(), request.getHeaders(),
                                request.getParams(), request.getUrl(), request.getFiles(), request.getSaveAs());
                    } catch (Exception e) {
                        logger.error("Exception sending the request: " + e.getMessage());
                        e.printStackTrace();
                        // The catches below wake main, which then stops reading the process.
                        throw (e instanceof IOException) ? (IOException) e : new IOException(e.toString(), e);
                    }

                    
                    isr = method.getResponseBodyAsStream();
                                      
                    logger.info("HTTP server reply received");

                    ZipOutputStream zos = request.getZos();
                    if (isr != null) { //if reply is not null
                        // Only the latest reply is kept in tmp. Request 3 writes
                        // snifferRequest3.html and deletes snifferRequest2.html. The last one is
                        // deleted by main after the zip is closed.
                        if (request.getSeqNbr() > 1) { //if this is not the first request, prevent too many debris from growing                                                                   
                            new File("tmp/snifferRequest" + (request.getSeqNbr() - 1) + ".html").delete(); //delete last one   
                        }
                        FileOutputStream fos = new FileOutputStream("tmp/snifferRequest" + request.getSeqNbr() + ".html");
                        zos.putNextEntry(new ZipEntry("snifferRequest" + request.getSeqNbr() + ".html"));
                        int c;
                        String saveAs = request.getSaveAs(); //get the saveAs option
                        File f = null;
                        FileOutputStream fileOutput = null;
                        if (saveAs != null) {
                            f = new File(saveAs); //with saveAs, write the input stream directly to file                           
                            try {
                                fileOutput = new FileOutputStream(f);
                            } catch (FileNotFoundException fnfe) {
                                logger.error("Could not create output file: " + saveAs);
                            }
                        }
                             
                        // Each byte of the reply goes to three places: the zip entry, the temp
                        // file and, when the saveAs file could be created, that file.
                        while ((c = isr.read()) != -1) {
                            zos.write(c);
                            fos.write(c);
                            if (fileOutput != null)
                                fileOutput.write(c);
                        }
                        fos.close();
                        isr.close();
                        if (fileOutput != null) {
                            fileOutput.close();
                            logger.info("Wrote file: " + saveAs);
                        }

                        zos.closeEntry();
                        logger.info("HTML source saved at: snifferRequest" + request.getSeqNbr() + ".html");
                    } else {
                        // A null body stream is logged at debug level only, and no zip entry or
                        // temp file is written for it.
                        logger.debug("Input stream is null. Has it already been saved using SAVEAS option?");
                    }
                    method.releaseConnection();
                    // This flag is reset only on this normal path. If an exception ends the loop
                    // it stays true, and main reads that after waking to tell a failed request
                    // from a finished one.
                    requestInProcess = false;
                    synchronized (snifferLock) { //notify we finish processing
                        snifferLock.notify();                       
                    }

                }
            }
        } catch (CircularRedirectException e) { //on these errors, wake up the waiting caller and quit
            logger.error("CircularRedirectException: " + e.getMessage());
            synchronized (snifferLock) {
                snifferLock.notify();
            }
        } catch (InterruptedException e) {
            logger.error("InterruptedException: " + e.getMessage());
            synchronized (snifferLock) {
                snifferLock.notify();
            }
        } catch (HttpException e) {
            logger.error("HttpException: " + e.getMessage());
            synchronized (snifferLock) {
                snifferLock.notify();
            }
        } catch (IOException e) {
            logger.error("IOException: " + e.getMessage());
            synchronized (snifferLock) {
                snifferLock.notify();
            }
        } finally {
            // The queue is emptied on every exit path, so requests left in it are dropped.
            synchronized (queue) {
                queue.clear();
            }
        }
        logger.info("HTTP client shutdown.");
        queue = null;
    } //end run

    /**
     * Clean up and close the current client.
     * 
     */
    public void shutdown() {
        // While a request is running, stop is not set, so the worker can finish copying that
        // reply. The variables and input provider are cleared in both cases.
        if (!requestInProcess) { //only mark it to stop if a request is not being processed, as to be able to receive the reply
            stop = true;
            synchronized (queue) { //wake up the thread
                if (queue != null)
                    queue.notify();
            }
        }
        variables.clear();
        variables = null;
        inputProvider = null;
    }

    /**
     * Queues an HTTP request
     * 
     * @param credentials
     *                The credentials to send to the server
     * @param type
     *                The HTTP verb
     * @param url
     *                The url to send the request to
     * @param zos
     *                The Zip stream to add information to
     * @param seqNbr
     *                The sequence number of the request in the process
     */
    public void sendRequest(Credentials credentials, Header[] headers, NameValuePair[] params, String type, String url,
            ZipOutputStream zos, int seqNbr, NameValuePair[] files, String saveAs) {
        // Adding and notifying under the same lock means the worker cannot check the queue between
        // the add and the notify.
        synchronized (queue) { //lock the queue so routine is atomic
            queue.add(new Request(credentials, headers, params, type, url, zos, seqNbr, files, saveAs)); //add request to queue
            queue.notify();           
        }
    }
    
    /**
     * Entry point of the program
     * 
     * @param args the path and name of the XML configuration file
     */
    public static void main(String[] args) {

        SAXBuilder builder = null;
        String schemaName = null;
        Document doc = null;
        Element componentRoot = null;
        Element sConfig = null;
        Credentials credentials = null;
        String processName = null;
        Vector paramsVector = null;
        Vector fileVector = null;
        Vector headerVector = null;
        NameValuePair[] params = null;
        NameValuePair[] files = null;
        String krbPath = null;
        String krb5Path = null;
        String username = null;
        String password = null;
        String host = null;
        String domain = null;
        String type = null;
        String url = null;
        Header header = null;
        int seqNbr = 0;
        Enumeration detailsEnum = null;
        String saveAs = null;

        //Initing logger and Log4J config
        logger = Logger.getLogger(Sniffer.class);
        PropertyConfigurator.configure("log4j.properties");

        // The configuration file path is the first argument. Without it the program exits with
        // status 1 before doing anything else.
        if (args.length == 0) { //require name of config file
            System.out.println("\n");
            System.out.println("Usage: sniffer web_process.xml");
            System.exit(1);
        }

        String filename = args[0]; //take name of config file
        // Validation against the XSD is turned on, and external entities are not resolved while
        // the document is parsed.
        builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser"); //use Xerces parser
        builder.setValidation(true); // Validate Schema
        builder.setFeature("http://apache.org/xml/features/validation/schema", true); //enable schema validation
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        schemaName = System.getProperty("user.dir");
        if (schemaName != null) {
            schemaName = schemaName + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "sniffer.xsd";
            if (new File(schemaName).exists()) { //check if schema in current directory
                // The schema location is given to the parser as a URI, so backslashes become
                // slashes and spaces become %20.
                schemaName = schemaName.replaceAll("\\\\", "/").replaceAll(" ", "%20"); //fix path for parser reconature
                logger.debug("Using schema [" + schemaName + "]");
            } else {
                logger.error("Can't open Schema [" + schemaName + "]");
            }
        }
        // This property takes a namespace followed by a schema location, separated by a space. If
        // the schema file is missing, the location that failed the check is still passed.
        builder.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", "http://www.google.com/enterprise/gsa " + schemaName);
        //if all is good, report it, build the doc
        try {
            doc = builder.build(new File(filename)); //build JDOM           
            componentRoot = doc.getRootElement(); //parse root            
            processName = componentRoot.getAttributeValue("name");
        } catch (JDOMException jde) {
            logger.error("XML file [" + filename + "] is not well-formed or valid [" + jde.getMessage() + "]");
            System.exit(1);
        } catch (IOException ioe) {
            logger.error("XML file [" + filename + "] could not be opened [" + ioe.getMessage() + "]");
            System.exit(1);
        }

        sniffer = Sniffer.getInstance(); //instantiate connector
        sniffer.launch();
        logger.info("Sniffer launched");
        logger.info("Reading XML process [" + processName + "]");

        TimeFormat hourFormat = new TimeFormat();
        ZipOutputStream zos = null;
        try {
            File temp = new File("tmp"); //if temp folder does not exist, create it
            if (!temp.exists()) {
                temp.mkdir();
            }
            // The zip is named after the process and the time of day, so runs of the same process
            // at the same second on different days share a name.
            zos = new ZipOutputStream(new FileOutputStream("tmp/" + processName + "-" + hourFormat.format(new Date()) + ".zip"));
        } catch (IOException ioe) {
            logger.error("Can't create Zip file: [" + ioe.getMessage() + "]");
            System.exit(1);
        }

        Iterator i = componentRoot.getChildren().iterator(); //get the child elements

        headerVector = new Vector(); //store the http request headers
        while (i.hasNext()) { //if there's anything under root
            sConfig = (Element) i.next();

            // Only the first child of the Kerberos section is read for its path and krb5
            // attributes.
            if (sConfig.getName().equalsIgnoreCase("Kerberos")) { //if there is a kerberos section
                krbPath = ((Element) sConfig.getChildren().get(0)).getAttributeValue("path");
                krb5Path = ((Element) sConfig.getChildren().get(0)).getAttributeValue("krb5");
            }

            if (sConfig.getName().equalsIgnoreCase("header")) {
                headerVector.add(new Header(parseText(sConfig.getAttributeValue("name")), parseText(sConfig.getAttributeValue("value"))));
            } else if (sConfig.getName().equalsIgnoreCase("cookie")) {
                String path = "/";
                // -1 is passed to the Cookie when no expires attribute is given.
                int expiryDate = -1;
                boolean secure = false;
                // parseText turns a missing attribute into "", so an empty result means the
                // default is kept.
                if (!parseText(sConfig.getAttributeValue("path")).equals("")) {
                    path = parseText(sConfig.getAttributeValue("path"));
                }
                if (!parseText(sConfig.getAttributeValue("expires")).equals("")) {
                    // A non-numeric expires value throws NumberFormatException here, and main does
                    // not catch it.
                    expiryDate = Integer.parseInt(parseText(sConfig.getAttributeValue("expires")));
                }
                if (!parseText(sConfig.getAttributeValue("secure")).equals("")) {
                    // Boolean parsing gives true only for "true", ignoring case. Any other text
                    // gives false.
                    secure = Boolean.parseBoolean(parseText(sConfig.getAttributeValue("secure")));
                }
                //use API to add new cookie to client
                sniffer.addCookie(new Cookie(parseText(sConfig.getAttributeValue("domain")), parseText(sConfig.getAttributeValue("name")), parseText(sConfig
                        .getAttributeValue("value")), path, expiryDate, secure));
            } else if (sConfig.getName().equalsIgnoreCase("request")) { //parse request
                logger.info("Reading request information");
                // The first request gets number 1. The zip entry names and temp file names are
                // built from this number.
                seqNbr++; //add one to the request number as new request is found
                Hashtable headers = new Hashtable(0);
                paramsVector = new Vector(0);
                fileVector = new Vector(0);                        
                credentials = null;
                type = null;
                url = null;
                saveAs = null;

                // Every top-level header read so far is copied into each request. A top-level
                // header that comes after a request applies only to the requests that follow it.
                detailsEnum = headerVector.elements(); //add all headers added before first request
                while (detailsEnum.hasMoreElements()) {
                    header = (Header) detailsEnum.nextElement();
                    // The headers are keyed by name. A header inside a request replaces a
                    // top-level header with the same name, and the array order follows the
                    // Hashtable, not the document.
                    headers.put(header.getName(), header);
                }

                //for each children of a request
                for (Element request : (List<Element>) sConfig.getChildren()) {
                    if (request.getName().equalsIgnoreCase("type")) {
                        type = parseText(request.getText());
                    }
                    if (request.getName().equalsIgnoreCase("URL")) {
                        url = parseText(request.getText());
                    }
                    if (request.getName().equalsIgnoreCase("saveAs")) {
                        saveAs = parseText(request.getText());
                    }

                    if (request.getName().equalsIgnoreCase("header")) {
                        header = new Header(parseText(request.getAttributeValue("name")), parseText(request.getAttributeValue("value")));
                        headers.put(header.getName(), header);
                    } else if (request.getName().equalsIgnoreCase("cookie")) {
                        String path = "/";
                        int expiryDate = -1;
                        boolean secure = false;
                        if (!parseText(request.getAttributeValue("path")).equals("")) {
                            path = parseText(request.getAttributeValue("path"));
                        }
                        if (!parseText(request.getAttributeValue("expires")).equals("")) {
                            expiryDate = Integer.parseInt(parseText(request.getAttributeValue("expires")));
                        }
                        if (!parseText(request.getAttributeValue("secure")).equals("")) {
                            secure = Boolean.parseBoolean(parseText(request.getAttributeValue("secure")));
                        }
                        //use API to add new cookie to client
                        sniffer.addCookie(new Cookie(parseText(request.getAttributeValue("domain")), parseText(request.getAttributeValue("name")), parseText(request
                                .getAttributeValue("value")), path, expiryDate, secure));
                    }
                    if (request.getName().equalsIgnoreCase("parameter")) {
                        paramsVector.add(new NameValuePair(parseText(request.getAttributeValue("name")), parseText(request.getAttributeValue("value"))));
                    }
                    if (request.getName().equalsIgnoreCase("file")) {
                        fileVector.add(new NameValuePair(parseText(request.getAttributeValue("name")), parseText(request.getAttributeValue("value"))));
                    }
                    if (request.getName().equalsIgnoreCase("authentication")) {
                        // Only the first child of authentication is read. Its name picks the
                        // scheme, and unlike the other element names this match is case-sensitive.
                        Element authentication = (Element) request.getChildren().get(0);
                        String scheme = authentication.getName();                        
                        if (scheme.equals("Basic") || scheme.equals("Digest")) {
                            for (Element c : (List<Element>) authentication.getChildren()) {                                                                    
                                // username, password, host and domain are not reset for each
                                // request, so a value from an earlier authentication block carries
                                // over when a later one leaves it out.
                                if (c.getName().equalsIgnoreCase("username")) {
                                    username = parseText(c.getText());
                                }
                                if (c.getName().equalsIgnoreCase("password")) {
                                    password = parseText(c.getText());
                                }
                            }
                            credentials = new UsernamePasswordCredentials(username, password);
                        } else if (scheme.equals("NTLM")) {
                            for (Element c : (List<Element>) authentication.getChildren()) {
                                if (c.getName().equalsIgnoreCase("username")) {
                                    username = parseText(c.getText());
                                }
                                if (c.getName().equalsIgnoreCase("password")) {
                                    password = parseText(c.getText());
                                }
                                if (c.getName().equalsIgnoreCase("host")) {
                                    host = parseText(c.getText());
                                }
                                if (c.getName().equalsIgnoreCase("domain")) {
                                    domain = parseText(c.getText());
                                }
                            }
                            credentials = new NTCredentials(username, password, host, domain);
                        } else if (scheme.equals("Kerberos")) {
                            Element kerberosCredential = (Element) authentication.getChildren().get(0);
                            if (kerberosCredential.getName().equalsIgnoreCase("credentials")) {
                                for (Element c : (List<Element>) kerberosCredential.getChildren()) {
                                    if (c.getName().equalsIgnoreCase("username")) {
                                        username = parseText(c.getText());
                                    }
                                    if (c.getName().equalsIgnoreCase("password")) {
                                        password = parseText(c.getText());
                                    }
                                }
                                // krbPath and krb5Path hold whatever the last Kerberos section
                                // read before this request set, or null if no such section came
                                // first.
                                credentials = new Krb5Credentials(krbPath, krb5Path, new UsernamePasswordCredentials(username, password));
                            } else if (kerberosCredential.getName().equalsIgnoreCase("config")) {
                                credentials = new Krb5Credentials(krbPath, krb5Path, kerberosCredential.getAttributeValue("path"));
                            }
                        }
                    }
                }

                detailsEnum = paramsVector.elements(); //create params array
                params = new NameValuePair[paramsVector.size()];
                int index = 0;
                while (detailsEnum.hasMoreElements()) {
                    params[index] = (NameValuePair) detailsEnum.nextElement();
                    index++;
                }
                
                detailsEnum = fileVector.elements(); //create file array
                files = new NameValuePair[fileVector.size()];
                index = 0;
                while (detailsEnum.hasMoreElements()) {
                    files[index] = (NameValuePair) detailsEnum.nextElement();
                    index++;
                }
                              
                Header[] headerArray;
                detailsEnum = headers.elements(); //create headers array
                headerArray = new Header[headers.size()];
                index = 0;
                while (detailsEnum.hasMoreElements()) {
                    headerArray[index] = (Header) detailsEnum.nextElement();
                    index++;
                }
                
                // Each request is queued on its own and main waits here for the worker to signal
                // it, so requests run one at a time in document order. It is queued while main
                // holds the lock, so the worker cannot signal before main waits.
                synchronized (sniffer.snifferLock) { //wait for answer from the thread
                    //the request is actually send to the queue of requests, it will be executed at the proper time
                    sniffer.sendRequest(credentials, headerArray, params, type, url, zos, seqNbr, files, saveAs);
                    try {
                        sniffer.snifferLock.wait();
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage());
                    }
                }
                // requestInProcess is still true only when the worker left its loop on an
                // exception. No later request can be served then, so reading the process stops
                // here.
                if (sniffer.requestInProcess) {
                    break; //stop if the request was not executed
                }
                logger.info("Request executed successfully");

            } //end parse request            
            else if (sConfig.getName().equalsIgnoreCase("variable")) { //if variable statement
                Variable v = new Variable(parseText(sConfig.getAttribute("name").getValue()), parseText(sConfig.getAttribute("default").getValue()), parseText(sConfig
                        .getAttribute("type").getValue()));//load the new variable   

                boolean isSecret = false;
                if (sConfig.getAttribute("protected") != null) { //if it is a secret variable
                    // A variable is secret only when protected parses as true. Its value is then
                    // masked in the debug log.
                    if (Boolean.parseBoolean(sConfig.getAttribute("protected").getValue())) {
                        v.setProtected(true);
                        isSecret = true;
                    }
                }
                // A new provider instance is loaded for every variable element, and it sets the
                // variable's value before the value is stored.
                sniffer.loadInputProvider("com.google.gsa.ConsolePrompter");
                sniffer.inputProvider.requestInput(v);
                sniffer.getVariables().put(v.getName(), v.getValue());                                
                logger.debug("Adding variable: " + v.getName() + "/" + (isSecret ? "********" : v.getValue())); //never log secret values

            } else if (sConfig.getName().equalsIgnoreCase("file")) {                
                Variable v = new Variable(parseText(sConfig.getAttribute("name").getValue()), parseText(sConfig.getAttribute("src").getValue()), "file");
                // For a file element the stored value is the text of the provider's data, not the
                // src path.
                sniffer.loadInputProvider("com.google.gsa.FileInputProvider");
                sniffer.inputProvider.requestInput(v);
                sniffer.getVariables().put(v.getName(), v.getData().toString());
            }
        } //end while

        //the process is now done               
        sniffer.shutdown();
        logger.info("Sniffer shutdown.");                    
        try {
            FileInputStream fis = new FileInputStream(new File("logs/sniffer.log"));
            int c;
            // The log file is appended to the zip as its last entry, after the last request has
            // been handled.
            zos.putNextEntry(new ZipEntry("sniffer.log"));
            while ((c = fis.read()) != -1) {
                zos.write(c);
            }
            fis.close();
            zos.closeEntry();           
            // The zip is closed before the last temp file is deleted.
            zos.close(); //need to add this before deleting the last temp file
            new File("tmp/snifferRequest" + seqNbr + ".html").delete(); //get rid of last file
        } catch (IOException io) {
            // On failure the zip is still closed so that the entries written so far are flushed.
            try {
                zos.close();
            } catch (IOException ioo) {   
                logger.error("Error with zip file, attemp to close failed");
            }
            logger.error("Error with zip file." + io.getMessage());
            System.out.println("Error with zip file." + io.getMessage());
        }
    }

    /**
     * Replaces each {$name} in the text with the value of the declared variable.
     * 
     * @param text the text to process
     * @return the processed text, or an empty String for null
     */
    public static String parseText(String text) {
        String value = text;
        int a = -2;
        int b;
        String name = null;

        if (text == null) { //catch for null pointer
            // Returning "" for null lets callers compare attribute values with equals without a
            // null check.
            return "";
        }

        // The search starts two characters past the previous match, and a starts at -2 so the
        // first search begins at index 0. For "x{$user}y" with user=bob: a=1, the closing brace is
        // at 7, b=7-3=4 (the name length), name="user", and the result is "x" + "bob" +
        // substring(8) = "xboby". The next search starts at 3, so a substituted value is scanned
        // again from its third character on.
        while ((a = value.indexOf("{$", a + 2)) != -1) { //while characters are found            
            b = value.indexOf("}", a + 2) - (a + 2); //find the end if the variable name
            if (b < 0) { //no closing brace
                return value;
            }
            name = value.substring(a + 2, a + b + 2); //take the variable name
            // Variables are filled in document order, so a {$name} can only be resolved after its
            // variable or file element has been read. On an undeclared name, or a {$ with no
            // closing brace, the text is returned with the earlier substitutions done and the
            // rest left as written.
            if (sniffer.getVariables().get(name) == null) { //verify that the variable has already been declared
                logger.error("Undeclared variable [" + name + "]");
                return value;
            }
            value = value.substring(0, a) + sniffer.getVariables().get(name) + value.substring(a + b + 3); // bypass the }, replace the data
            logger.info("Variable [" + name + "] processed successfully");
        }
        return value;
    }

}
