<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/w2ch.jspf" %><%--
  スレッドを立てるフォーム: s (ホスト)、b (板)、top、jam を受け取り、板の test/bbs.cgi に送ります。
--%><html><head><title>スレッド作成</title></head><body>
<form method="post" action="http://<%= h(p(request, "s")) %>/test/bbs.cgi">
<input type="hidden" name="bbs" value="<%= h(p(request, "b")) %>">
<input type="hidden" name="time" value="<%= System.currentTimeMillis() / 1000 %>">
タイトル:<input type="text" name="subject"><br>
名前:<input type="text" name="FROM"><br>
E-mail:<input type="text" name="mail"><br>
<textarea name="MESSAGE" rows="5" cols="20"></textarea><br>
<input type="submit" name="submit" value="新規スレッド作成">
</form>
<%= launch(request, p(request, "jam"), p(request, "top"), "W2Chに戻る") %>
</body></html>
