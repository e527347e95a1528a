<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Protected page</title></head>
<body><h1>Protected page</h1><p>Signed in as ${userName}</p></body>
</html>
