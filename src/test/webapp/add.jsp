<%@ taglib prefix="fav" uri="urn:com.cj.favicon" %>
<fav:addFavicon className="icon" style="border:0">${param.site}</fav:addFavicon>
<fav:addFavicon alternate="${param.alternate}">${param.gone}</fav:addFavicon>
