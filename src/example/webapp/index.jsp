<%@ taglib prefix="fav" uri="urn:com.cj.favicon" %>
<html>
<head>
<title>Favicon tags</title>
<link rel="shortcut icon" type="image/x-icon" href="favicon.ico"/>
</head>
<body>
<form method="get" action="">
<input type="text" name="site"/> <input type="submit" value="Show icon"/>
</form>
<p>Found on the server: <fav:addFavicon alternate="none.ico">${param.site}</fav:addFavicon></p>
<p>Built in the browser: <fav:insertFavicon alternate="none.ico">${param.site}</fav:insertFavicon></p>
<fav:blinkFavicon delay="1000"/>
</body>
</html>
