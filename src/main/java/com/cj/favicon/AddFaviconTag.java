package com.cj.favicon;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A JSP tag that looks up the favicon of the site named in its body and
 * writes an image tag for it.
 *
 * <ul>
 * <li>cond: optional. Flags if icon must be displayes or not</li>
 * <li>className: optional. The CSS class name to be applied to the image file</li>
 * <li>style: optional. The CSS style to be applied to the image file</li>
 * <li>alternate: optional. An alternate image to display if the url to find is not found.</li>
 * </ul>
 *
 * <p>The body of the tag should contain the name of the url of which the icon
 * is aimed to be rendered. Usually it should be filled dynamically with the content
 * of a form field.
 *
 * @see InsertFaviconTag
 */
public class AddFaviconTag extends BodyTagSupport
{
    /**
     * Milliseconds to wait for a site to connect, and then to answer
     */
    private static final int TIMEOUT=5000;
    
    private String className=null;
    private String style=null;
    private String alternate=null;
    private String sBody=null;
    private boolean cond=true;
    
    /**
     * Creates a new instance of AddFaviconTag
     */
    public AddFaviconTag()
    {
        // NOP
    }
    
    /**
     * Sets the flag to allow writing the result
     *
     * @param cond the flag
     */
    public void setCond(boolean cond)
    {
        this.cond=cond;
    }
    
    /**
     * Gets the flag to allow writing the result
     *
     * @return the flag
     */
    public boolean getCond()
    {
        return this.cond;
    }
    
    /**
     * Sets the class name to be assigned to the image
     *
     * @param className the corresponding CSS styleClass to be applied to the icon
     */
    public void setClassName(String className)
    {
        this.className=className;
    }
    
    /**
     * Gets the class name to be assigned to the image
     *
     * @return the corresponding CSS styleClass to be applied to the icon
     */
    public String getClassName()
    {
        return this.className;
    }
    
    /**
     * Sets the style to be assigned to the image
     *
     * @param style the corresponding CSS style to be applied to the icon
     */
    public void setStyle(String style)
    {
        this.style=style;
    }
    
    /**
     * Gets the style to be assigned to the image
     *
     * @return the corresponding CSS style to be applied to the icon
     */
    public String getStyle()
    {
        return this.style;
    }
    
    /**
     * Sets the name of an alternate image file to use in replacement of the icon
     *
     * @param inAlternate the alternate image file URI
     */
    public void setAlternate(String inAlternate)
    {
        this.alternate=inAlternate;
    }
    
    /**
     * Gets the name of an alternate image file to use in replacement of the icon
     *
     * @return the alternate image file URI
     */
    public String getAlternate()
    {
        return this.alternate;
    }
    
    /**
     * Stores the body content of the tag
     *
     * @return SKIP_BODY
     * @exception JspException
     */
    @Override
    public int doAfterBody() throws JspException
    {
        // The body is stored and then cleared so its text is not written to the page itself. A
        // null body or null text becomes "".
        BodyContent bodycontent=getBodyContent();

        if (bodycontent==null)
            this.sBody="";
        else
        {
            this.sBody=bodycontent.getString();

            if (this.sBody==null)
                this.sBody="";

            bodycontent.clearBody();
        }

        return SKIP_BODY;
    }
    
    /**
     * Writes the nescessary data to render the cue image and
     * cleans up the state of this instance.
     *
     * @return EVAL_PAGE
     *
     * @exception JspException
     */
    @Override
    public int doEndTag() throws JspException
    {
        // When cond is false nothing is written, but the state is still reset so a reused instance
        // starts from the defaults.
        if (!this.cond)
        {
            dropData();
            return EVAL_PAGE;
        }
        
        // src starts as the alternate, so a missing or unreachable icon falls back to it; if the
        // alternate is also null or empty, no image is written.
        String src=this.alternate;
        
        // sBody stays null when doAfterBody never ran, as with an empty tag, so it is normalised
        // before length() is read.
        if (this.sBody==null)
            this.sBody="";
        
        if (this.sBody.length()>0)
        {
            String href=iconExists(this.sBody);
            
            if (href!=null)
                src=href;
        }
        
        if (src != null && src.length() > 0)
        {
            // The source sits in a single-quoted attribute, so it is entity-escaped; "&" goes
            // first so the entities added by later replaces are not escaped again. Example: "a&b'"
            // becomes "a&amp;b&#39;".
            String img="<img src='"+src.replace("&","&amp;").replace("'","&#39;")
                    .replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;")+"'";

            if (this.className!=null)
                img+=" class=\""+this.className+"\"";
            
            if (this.style!=null)
                img+=" style=\""+this.style+"\"";
            
            // The fixed 16x16 size is added only when neither class nor style is given, so caller
            // CSS can size the image.
            if (this.className==null && this.style==null)
                img+=" width='16' height='16' border='0'";
            
            img+=" alt='icon'";
            img+="/> ";
            
            try
            {
                pageContext.getOut().write(img);
            }
            catch (Exception e)
            {
                throw new JspException ("Could not write data "+e.toString());
            }
        }
        
        // Reset after writing, so attributes from this use do not carry into the next use of the
        // same instance.
        dropData();

        return EVAL_PAGE;
    }
    
    /*
     * Tries to get the url and only returns it as valid, ie., in it exists,
     * if not returns null
     *
     * @return href (url) if the url exists
     */
    private String iconExists(String url)
    {
        String href="";
        int pos=url.indexOf("://");
        String domain=(pos > 0) ? url.substring(pos+3) : url;
        pos=domain.indexOf("/");
        
        if (pos > 0)
            domain=domain.substring(0,pos);
        
        pos=domain.indexOf("?");
        
        if (pos > 0)
            domain=domain.substring(0,pos);
        
        pos=domain.indexOf(";");
        
        if (pos > 0)
            domain=domain.substring(0,pos);
        
        href="http://"+domain+"/favicon.ico";
        return openUrl(href);
    }
    
    private String openUrl(String href)
    {
        URL url=null;
        URLConnection hc=null;
        BufferedInputStream in=null;
        
        try
        {
            url=new URL(href);
            
            // Hosts that resolve to a local address are refused before any connection. A failed
            // resolution throws and also yields null through the catch below.
            if (isLocal(url.getHost()))
                return null;
            
            // Redirects are not followed, so only the host checked by isLocal is contacted.
            hc=url.openConnection();
            hc.setDoInput(true);
            hc.setUseCaches(false);
            // Connect and read each wait at most TIMEOUT (5000 ms), so one lookup can hold the
            // page for about 10 seconds.
            hc.setConnectTimeout(TIMEOUT);
            hc.setReadTimeout(TIMEOUT);
            ((HttpURLConnection)hc).setInstanceFollowRedirects(false);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            return null;
        }
        
        try
        {
            // One byte is enough to show the icon answers. Any failure yields null, including an
            // HTTP error status, which makes getInputStream throw.
            in=new BufferedInputStream(hc.getInputStream());
            in.read();
            in.close();
            in=null;
            return href;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        
        return null;
    }
    
    /*
     * Tells if the host names an address of this machine or of its network,
     * which the server must not be made to look up
     */
    private static boolean isLocal(String host) throws Exception
    {
        // A single local address among all those resolved is enough to refuse the host. The 0xfe
        // mask on the first byte matches 0xfc and 0xfd, the IPv6 unique local range fc00::/7.
        for (InetAddress address : InetAddress.getAllByName(host))
        {
            if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || (address instanceof Inet6Address && (address.getAddress()[0]&0xfe)==0xfc))
                return true;
        }
        
        return false;
    }
    
    /**
     * JSP hook to drop any allocated data
     */
    @Override
    public void release()
    {
        dropData();
    }
    
    /*
     * Sets all relevant data to defaults.
     */
    private void dropData()
    {
        this.className=null;
        this.style=null;
        this.alternate=null;
        this.sBody=null;
        this.cond=true;
    }
}
