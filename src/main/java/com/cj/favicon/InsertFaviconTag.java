package com.cj.favicon;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A tag that writes on the html the instructions for creating a cue icon
 * near the selectionable page. It tries to get the icon file in the browser.
 *
 * <ul>
 * <li>cond: optional. Flags if icon must be displayes or not</li>
 * <li>className: optional. The CSS class name to be applied to the image file</li>
 * <li>alternate: optional. An alternate image to display if the url to find is not found.</li>
 * </ul>
 *
 * <p>The body of the tag should contain the name of the url of which the icon
 * is aimed to be rendered. Usually it should be filled dynamically with the content
 * of a form field.
 *
 * <p>
 * It writes an inline javascript that creates the icon in the browser
 * after the page is rendered.
 *
 * @see AddFaviconTag
 */
public class InsertFaviconTag
        extends BodyTagSupport
{
    private String className=null;
    private String alternate=null;
    private String sBody=null;
    private boolean cond=true;
    private static final String INSERT_FAVICON="nsrtfvcncj2007";
    
    /**
     * Creates a new instance of InsertFaviconTag
     */
    public InsertFaviconTag()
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
     * Sets the name of an alternate image file. This is the icon to use when no icon
     * is found.
     *
     * @param inAlternate the alternate image file
     */
    public void setAlternate(String inAlternate)
    {
        this.alternate=inAlternate;
    }
    
    /**
     * Gets the name of an alternate image file
     *
     * @return the alternate image file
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
        if (this.sBody==null)
            this.sBody="";
        
        // Nothing is written for an empty body or a false cond, but the state is still reset.
        if (this.cond && this.sBody.length() > 0)
        {
            StringBuffer sb=new StringBuffer("");
            // The page-scope counter under INSERT_FAVICON is absent only for the first tag on a
            // page, so createFavicon is emitted once per page. Each tag takes the current count
            // for its span id and stores count+1. Example: the third tag uses an id ending in 2.
            Integer count=(Integer)this.pageContext.getAttribute(INSERT_FAVICON,
                    PageContext.PAGE_SCOPE);
            
            if (count==null)
            {
                sb.append(getJavaScript());
                count=new Integer(0);
            }
            
            int intCount=count.intValue();
            this.pageContext.setAttribute(INSERT_FAVICON, 
                    new Integer(intCount+ 1), PageContext.PAGE_SCOPE);
            // The script follows its span, so the element already exists when the inline
            // getElementById runs.
            sb.append("<span id='"+INSERT_FAVICON+intCount +"'></span>");
            sb.append("<script language='JavaScript' type='text/javascript'>document.getElementById('");
            sb.append(INSERT_FAVICON+intCount+ "').appendChild(createFavicon('");
            sb.append(escapeJavaScript(this.sBody));
            sb.append("',");
            
            if (this.alternate==null)
                sb.append("null");
            else
                sb.append("'"+this.alternate+"'");
            
            sb.append(",");
            if (this.className==null)
                sb.append("null");
            else
                sb.append("'"+this.className+"'");
            
            sb.append("));");
            sb.append("</script>");
            
            try
            {
                this.pageContext.getOut().write(sb.toString());
            }
            catch (Exception e)
            {
                throw new JspException ("Could not write data "+e.toString());
            }
        }
        
        dropData();
        return EVAL_PAGE;
    }
    
    /*
     * Escapes a value to be placed inside a single quoted javascript string
     * within an inline script block.
     */
    private static String escapeJavaScript(String value)
    {
        StringBuffer sb=new StringBuffer(value.length());
        
        for (int i=0; i<value.length(); i++)
        {
            char c=value.charAt(i);
            
            // Backslash and quotes are escaped so the value stays inside the quoted string. "<"
            // and ">" become \x3C and \x3E so the value cannot close the script block. Raw line
            // breaks are not allowed in a string literal. Example: "a'b</" becomes "a\'b\x3C/".
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        
        return sb.toString();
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
        sb.append("function createFavicon(link,defImg,className)");
        sb.append(" {");
        sb.append(" var cue = document.createElement('img');");
        sb.append(" if (className)");
        sb.append(" cue.className=className;");
        // The inline 16px size overrides the sizes from a given className.
        sb.append(" cue.style.width='16px';");
        sb.append(" cue.style.height='16px';");
        sb.append(" var domain=link.match(/(?:(\\w+):\\/\\/)?([^/:]+)(:\\d*)?([^# ]*)/);"); // link-href -> domain
        // If the regex does not match, domain is empty.
        sb.append(" domain=domain ? domain[2]+(domain[3]||'') : '';");
        sb.append(" var cuesrc='http://'+domain+'/favicon.ico';");
        sb.append(" cue.setAttribute('src',cuesrc);");
        // A failed load swaps the image source to defImg.
        sb.append(" cue.onerror=function()");
        sb.append(" {");
        sb.append(" this.src=defImg;");
        sb.append(" };");
        sb.append(" return cue;");
        sb.append(" }");
        sb.append("</script>\n");
        return sb.toString();
    }
    
    /*
     * Sets all relevant data to defaults.
     */
    private void dropData()
    {
        // Reset so a reused instance starts from the same defaults as a new one.
        this.className=null;
        this.alternate=null;
        this.sBody=null;
        this.cond=true;
    }
}
