<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/w2ch.jspf" %><%--
  レスを書き込むフォーム: s (ホスト)、b (板)、k (スレッド)、jam、m (本文の初期値) を受け取り、板の test/bbs.cgi に送ります。
--%><html><head><title>書き込み</title></head><body>
<form method="post" action="http://<%= h(p(request, "s")) %>/test/bbs.cgi">
<input type="hidden" name="bbs" value="<%= h(p(request, "b")) %>">
<input type="hidden" name="key" value="<%= h(p(request, "k")) %>">
<input type="hidden" name="time" value="<%= System.currentTimeMillis() / 1000 %>">
名前:<input type="text" name="FROM"><br>
E-mail:<input type="text" name="mail"><br>
<textarea name="MESSAGE" rows="5" cols="20"><%= h(p(request, "m")) %></textarea><br>
<input type="submit" name="submit" value="書き込む">
</form>
<%= launch(request, p(request, "jam"), "0", "W2Chに戻る") %>
</body></html>
