<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/w2ch.jspf" %><%--
  i モードのブラウザで u を開き、i アプリに戻って最後に読んでいたスレッドを開き直すためのページ: u、jam を受け取ります。
--%><html><head><title>W2Ch</title></head><body>
<a href="<%= h(p(request, "u")) %>"><%= h(p(request, "u")) %></a><br>
<%= launch(request, p(request, "jam"), "0", "W2Chに戻る") %>
</body></html>
