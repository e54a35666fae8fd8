<%@ taglib prefix="fav" uri="urn:com.cj.favicon" %>
<fav:addFavicon cond="false" alternate="none.ico">${param.site}</fav:addFavicon>
<fav:insertFavicon cond="false" alternate="none.ico">${param.site}</fav:insertFavicon>
<fav:blinkFavicon cond="false"/>
