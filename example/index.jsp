<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>SSO/Rest example</title></head>
<body>
<h1>SSO/Rest example</h1>
<p>Content version: ${contentBuildVersion}</p>
<ul>
  <li><a href="app/">Public page</a> (filter started from parameters)</li>
  <li><a href="app/protected/">Protected page</a> (filter started from parameters)</li>
  <li><a href="jndi/protected/">Protected page</a> (filter started from JNDI)</li>
</ul>
</body>
</html>
