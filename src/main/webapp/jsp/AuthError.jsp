<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Not authorised</title></head>
<body>
<h1>Not authorised</h1>
<p>You are not allowed to reach this account.</p>
</body>
</html>
