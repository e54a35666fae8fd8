<%@ taglib prefix="fav" uri="urn:com.cj.favicon" %>
<fav:insertFavicon className="icon">${param.site}</fav:insertFavicon>
<fav:insertFavicon>http://it's<b>/</fav:insertFavicon>
<fav:insertFavicon alternate="empty.ico">${param.none}</fav:insertFavicon>
