<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Public page</title></head>
<body><h1>Public page</h1><p>No sign-in needed here.</p></body>
</html>
