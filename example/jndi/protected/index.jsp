<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Protected page (JNDI)</title></head>
<body><h1>Protected page (JNDI)</h1><p>Signed in as ${userName}</p></body>
</html>
