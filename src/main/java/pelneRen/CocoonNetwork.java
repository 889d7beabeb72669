/*
 * Acts as a Cocoon processor that sends part of an XML page to a remote web service and returns
 * the answer. process clones the request and pulls out a WebServiceHeader element that gives the
 * Url and an optional TimeToComplete. It hands the resulting Query to a single daemon worker
 * thread, and the caller polls for the result, giving up once the time limit has passed. The
 * worker posts the serialized document over a URL connection and parses the reply. processResponse
 * then wraps the original request and the reply, or an Error document, under a Reply root;
 * init(Configurations) must run before any call, because it creates the parser used for every
 * document.
 */
package pelneRen;

import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cocoon.formatter.Formatter;
import org.apache.cocoon.formatter.XMLFormatter;
import org.apache.cocoon.framework.Configurable;
import org.apache.cocoon.framework.Configurations;
import org.apache.cocoon.framework.Director;
import org.apache.cocoon.processor.Processor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CocoonNetwork implements Processor, Configurable {
DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
DocumentBuilder db;
Director director = null;
Configurations configuration = null;
/**
 * Carries one call: the request document without its header, the target URL and the time limit in
 * milliseconds. A null url marks a failed parse; document then holds the Error document to return
 * and timeToComplete is -1.
 */
public class Query {
    Document  document ;
    String url;
    long   timeToComplete;
    public Query( Document  doc, String url, long ttc) {
      this.document = doc;
      this.url = url;
      this.timeToComplete = ttc;     
    }
};

//==== a thread to invoke the web service 
static class WebServiceInvoker extends Thread {
   /**
    * The pending call, non-null from the moment invoke hands it over until the worker clears it at
    * the end, so it also serves as the busy flag.
    */
   Query query;
   Dictionary parameters;
   Document response;
   /**
    * The worker sets this after writing response, so a caller that reads true here also sees that
    * call's response.
    */
   volatile boolean completed;
   /**
    * INVOKE tells the worker to run the call; if it is reset to NOOP before the worker reads it,
    * the worker skips the call and only clears the query.
    */
   private int action;
   private final static int NOOP = 0;
   private final static int INVOKE = 1;
   final CocoonNetwork owner;

   /**
    * Set by run once the thread is running; invoke refuses calls before then.
    */
   boolean isStarted;
   /**
    * Starts the thread at once, as a daemon so it does not keep the JVM alive; the owner supplies
    * the parser, the formatter and the error documents.
    */
   WebServiceInvoker(CocoonNetwork owner) {
      this.owner = owner;
      query = null;
      completed = false;
      action = NOOP;
      isStarted = false;
      setDaemon(true);
      start();
      }
   
   /**
    * Hands one query to the worker and waits for roughly its time limit, returning either the
    * parsed response or an Error document. A call that runs over is never interrupted; it is only
    * abandoned by the caller.
    */
   Document invoke(Query query, Dictionary  parms) {
      if(!isStarted)
         Thread.yield();
      if(!isStarted)
         return owner.handleError(toString() + ".whois thread not started.");
      synchronized(this) {
         // a call given up on may still run: give it this call's time limit to end
         if(this.query != null && query.timeToComplete > 0)
            try { wait(query.timeToComplete); } catch (InterruptedException e) {}
         if(this.query != null)
            return owner.handleError(toString() + ".invoke Web service doesn't answer");
         // Reset under the monitor before query is set, so a completed flag left by an earlier,
         // abandoned call cannot be read as this call's answer.
         response= null;
         completed = false;
         this.query = query;
         this.parameters = parms;
         action = INVOKE;
         notify();
      } 
      // Sleep per poll: the default 2000 ms gives 40 ms, so the 50 polls span about the limit; any
      // limit under 50 ms gives 0, and the loop then just checks 50 times in a row.
      long ttc = query.timeToComplete / 50;
      
      // poll for the response 50 times within the time limit
      for(int i= 0; i < 50; i++) {
          try { sleep(ttc); } catch (InterruptedException e) {}
          if(completed)
              return response;
      }
      // invoke take too long; notify stopping invokation
      synchronized(this) {
          // This only stops a call the worker has not started yet; one already inside threadInvoke
          // runs on and clears query itself when done.
          action = NOOP;
          notify();
      }
      return owner.handleError(toString() + ".invoke Web service doesn't answer");
   }  
   
   /**
    * Worker loop: it sleeps until a query is posted, runs it if it is still wanted, then marks it
    * completed and clears it under the monitor, which wakes a caller waiting at the start of
    * invoke.
    */
   public void run() {
       isStarted = true;
       for(;;) {
           synchronized(this) {
           // Rechecks the condition, so a spurious wakeup, or the caller's NOOP notify when no
           // query is set, leaves the thread waiting.
           while(query==null)
           try {
               wait();
           } catch (InterruptedException e) {
           
           }
           }
           // the call runs without the monitor: a caller that gives up is not held by it
           if(action==INVOKE) {
               threadInvoke();
           }
           synchronized(this) {
           completed = true;
           action = NOOP;
           query = null;
           parameters = null;
           notify();
           }
           }           
       }
   // invoke a web service
   void threadInvoke() {
        // Posts the query document, serialized by the owner's formatter with the request
        // parameters, then parses the reply body as the response. Any failure, including a read
        // timeout, becomes an Error document holding the exception text.
        try {
            URLConnection uc = new URL(query.url).openConnection();
            uc.setDoOutput(true);
            uc.setDoInput(true);
            uc.setAllowUserInteraction(false);
            // The query's limit doubles as the read timeout, e.g. 2000 ms; a limit of 0 means no
            // read timeout.
            uc.setReadTimeout((int) query.timeToComplete);
            // send the request
            PrintWriter pw = new PrintWriter(uc.getOutputStream());
            owner.formatter.format(query.document, pw, parameters);
            pw.flush();
            response= owner.db.parse(uc.getInputStream());
       } catch (Exception e) {
           // construct a response with error message
           response = owner.handleError(e.toString());
       }
   }  
}
/**
 * Created while the instance is built, so the worker is running before init is called; this one
 * worker serves every call of the processor.
 */
WebServiceInvoker wsi = new WebServiceInvoker(this);


/**
@param msg the message 
@return a document with text message
*/
Document handleError(String msg) {
        // Uses db, so init(Configurations) must have run first.
        Document newDoc = db.newDocument();
        Element node = newDoc.createElement("Error");
        node.appendChild(newDoc.createTextNode(msg));        
        newDoc.appendChild(node);
        return newDoc;
   }
   
/**
@param director the director to which the processor is attached
*/
public final void init(Director director) {
    this.director = director;
}
/**
 * Reports a change for every context, so output from an earlier request is never reused.
 */
public boolean  hasChanged(Object context) { return true;}
/**
@param conf Configurations for this processor.
Stores the configuration and creates the document builder.
*/

public final void init(Configurations conf) {
    this.configuration = conf;
    // responses come from remote services; do not resolve external entities
    try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e ) {
    
    }
    // Built after the features are set, because a builder takes the factory settings in force when
    // it is created; a failure to set a feature is ignored and the builder is still made.
    try {
        db = dbf.newDocumentBuilder();
    } catch (ParserConfigurationException e ) {
    
    }

}   

 /**
  * Synchronized, so calls on one instance pass through the single worker one at a time. A query
  * without a url is an error already built by processQuery and is returned as it is; otherwise the
  * original request, which still holds its header, is paired with the service's answer.
  */
 public final synchronized Document process(Document request, Dictionary parameters) {
        Query query = processQuery(request, parameters);
        if(query.url == null)
            return query.document;
        return processResponse(request, wsi.invoke(query, parameters), parameters);
 }
 
 /**
 given input xml doc, find web service url, request docuemnt and timeout 
 @param document xml document 
 @return a query
 */
 public Query processQuery(Document document, Dictionary parameters) {
        // Works on a deep clone, so removing the header leaves the caller's document unchanged.
        Document request = (Document) document.cloneNode(true);
        Node n;
        NodeList nl = request.getChildNodes();
        // Looks only at the children of top-level elements, so the header must be a direct child
        // of the root; the first one found is used and any later one stays in place.
        for (int i = 0 ; i < nl.getLength() ; i++) {
            n = nl.item(i);
            if (n instanceof Element) {
                Element element = (Element) n;
                NodeList childNodes =  element.getChildNodes();
                for(int j= 0; j< childNodes.getLength(); j++) {
                    n = childNodes.item(j);
                    if(n instanceof Element) {
                         Element header = (Element)n;
                         if(header.getTagName().equals("WebServiceHeader")) {
                             element.removeChild(header);
                             return buildQuery(request, header);
                         }
                    }
                }
            }
        }
        return new Query(handleError(toString() + ".processQuery no WebServiceHeader"), null, -1);
 }
 
 
 /**
  * Returns the data of the first Text child without trimming, or null if there is none, e.g. for
  * an empty element.
  */
 private final String getValue(Element element) {
       NodeList nl = element.getChildNodes();
       Node n; 
       for(int i= 0; i< nl.getLength(); i++) {
            n = nl.item(i);
            if(n instanceof Text)
            {
                 return ((Text)n).getData();
            }
       }
       return null;
 }
 
 
  private Query buildQuery(Document request, Element element) {
        Node n; 
        String url = null;
        String szTimeToComplete = null;
       NodeList nl = element.getChildNodes();
       // When a tag appears more than once, the last occurrence wins.
       for(int i= 0; i< nl.getLength(); i++) {
            n = nl.item(i);
            if(n instanceof Element)
            {
                 Element e = (Element)n;
                 if(e.getTagName().equals("Url"))
                 {
                    url = getValue(e);
                 }
                 if(e.getTagName().equals("TimeToComplete"))
                 {
                    szTimeToComplete = getValue(e);
                 }
            }
       }
       if(url == null)
            return new Query(handleError(toString() + ".buildQuery no url attribute"), null, -1);
       // Default limit in milliseconds, kept when TimeToComplete is missing or is not a whole
       // number.
       long timeToComplete = 2000;
       if(szTimeToComplete != null)
       try {
            timeToComplete = Long.parseLong(szTimeToComplete);
       } catch(NumberFormatException e) {
        
       }
       return new Query(request, url, timeToComplete);
 }
 
 /**
  * Used by the worker to serialize the outgoing request.
  */
 Formatter formatter = new XMLFormatter();

 
 /**
   * Build a response document from a request and a response. 
   * @param request request document to be appended to response 
   * @param response a doc from invoking the web service.
   * @return appended document
   */
 public Document processResponse(Document request, Document response, Dictionary parameters)  {
        // The processing instruction asks Cocoon to format the result as text/xml.
        Document newDoc = db.newDocument();
        newDoc.appendChild(newDoc.createProcessingInstruction("cocoon-format", "type=\"text/xml\""));
        Element rootNode = newDoc.createElement("Reply");
       
        Element node = newDoc.createElement("Request");
       
        populate(node, request, parameters, newDoc);
        rootNode.appendChild(node);
        node = newDoc.createElement("Response");
        populate(node, response, parameters, newDoc);
        rootNode.appendChild(node);

        newDoc.appendChild(rootNode);
        return newDoc;
 }
 
  /**
   * Deep-copies only the element children of doc into newDoc under node, so comments and
   * processing instructions at document level are dropped.
   */
  private void populate(Element node, Document doc, Dictionary parameters, Document newDoc) {
        Node n;    
      NodeList nl = doc.getChildNodes();
      for (int i = 0 ; i < nl.getLength() ; i++) {
            n = nl.item(i);
            if (n instanceof Element) {
                node.appendChild(newDoc.importNode(n, true));
            }
       }
  }
}
