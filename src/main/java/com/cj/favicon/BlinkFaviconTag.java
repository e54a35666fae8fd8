package com.cj.favicon;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A JSP tag that aims to intrinsically (javascript) change the standard
 * favicon image to an alernate icon, usually (but not obligatorily) a 16x16
 * transparent gif, making the original one appear to blink.
 *
 * <ul>
 * <li>delay: how many miliseconds to alternate the icons.</li>
 * <li>alternate: the image file used to replace the icon. It should be a
 * very simple icon, because a lot of request to it will be generated. A
 * 16x16 gif is advised</li>
 * </ul>
 */
public class BlinkFaviconTag
        extends BodyTagSupport
{
    private int delay=500;
    private String alternate="none.ico";
    private String sBody=null;
    private boolean cond=true;
    
    /**
     * Creates a new instance of BlinkFaviconTag
     */
    public BlinkFaviconTag()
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
     * Sets how many miliseconds to alternate the icons.
     *
     * @param inDelay how many miliseconds to alternate the icons
     */
    public void setDelay(int inDelay)
    {
        this.delay=inDelay;
    }
    
    /**
     * Gets how many miliseconds to alternate the icons.
     *
     * @return how many miliseconds to alternate the icons
     */
    public int getDelay()
    {
        return this.delay;
    }
    
    /**
     * Sets the name of an alternate image file
     *
     * @param inAlternate alternate image file URI
     */
    public void setAlternate(String inAlternate)
    {
        this.alternate=inAlternate;
    }
    
    /**
     * Gets the name of an alternate image file
     *
     * @return alternate image file URI
     */
    public String getAlternate()
    {
        return this.alternate;
    }
    
    /**
     * Stores the body content of the tag
     *
     * @return SKIP_BODY
     *
     * @exception JspException
     */
    @Override
    public int doAfterBody() throws JspException
    {
        // The body is stored and cleared so its text is not written to the page. A null body
        // becomes "".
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
     * Writes the script that alternates the icons and
     * cleans up the state of this instance.
     *
     * @return EVAL_PAGE
     *
     * @exception JspException
     */
    @Override
    public int doEndTag() throws JspException
    {
        // When cond is false nothing is written, but dropData still runs.
        if (this.cond)
        {
            try
            {
                pageContext.getOut().write(getJavaScript());
            }
            catch (Exception e)
            {
                throw new JspException("Could not write data "+e.toString());
            }
        }

        dropData();
        return EVAL_PAGE;
    }
    
    /**
     * JSP hook to drop any allocated data
     */
    @Override
    public void release()
    {
        dropData();
    }
    
    private String getJavaScript()
    {
        StringBuffer sb=new StringBuffer("");
        sb.append("\n<script language='JavaScript' type='text/javascript'>\n");
        sb.append("var hrefFavicon=null;");
        sb.append("var alternateHref='");
        sb.append(this.alternate);
        sb.append("';");
        sb.append("function blinkFavicon()");
        sb.append("{");
        sb.append(" var links=document.getElementsByTagName('link');");
        sb.append(" var exists = false;");
        sb.append(" var link=null;");
        sb.append(" for (var i=0; i<links.length; i++)");
        sb.append(" {");
        sb.append(" link = links[i];");
        // Only a link whose type is exactly 'image/x-icon' and whose rel is exactly 'shortcut
        // icon' matches. The first match's href is remembered once as the original.
        sb.append(" if (link.type=='image/x-icon' && link.rel=='shortcut icon')");
        sb.append(" {");
        sb.append(" if (hrefFavicon==null) hrefFavicon=link.href;");
        sb.append(" exists = true;");
        sb.append(" break;");
        sb.append(" }");
        sb.append(" }");
        sb.append(" var head=document.getElementsByTagName('head')[0];");
        // The matching link is replaced by a new one that points at the other image. If the
        // current href equals the remembered original, it switches to the alternate; otherwise it
        // switches back.
        sb.append(" if (exists && link!=null)");
        sb.append(" {");
        sb.append(" head.removeChild(link);");
        sb.append(" var n=document.createElement ('link');");
        sb.append(" n.setAttribute ('href', (link.href==hrefFavicon)?alternateHref:hrefFavicon);");
        sb.append(" n.setAttribute ('type', 'image/x-icon');");
        sb.append(" n.setAttribute ('rel', 'shortcut icon');");
        sb.append(" head.appendChild (n);");
        // The timer is re-armed only while a matching link exists, so on a page without one the
        // script stops after its first attempt.
        sb.append(" setTimeout('blinkFavicon()',"+this.delay+");");
        sb.append(" }");
        sb.append("}");
        // The first toggle is also deferred by delay. With the default 500 ms, the icon changes
        // twice a second, one full blink per 1000 ms.
        sb.append(" setTimeout('blinkFavicon()',"+this.delay+");");
        sb.append("</script>\n");
        return sb.toString();
    }
    
    /*
     * Sets all relevant data to defaults.
     */
    private void dropData()
    {
        // These defaults must match the field initialisers, so a reused instance behaves like a
        // new one.
        this.delay=500;
        this.alternate="none.ico";
        this.sBody=null;
        this.cond=true;
    }
}
