<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
	import="java.net.URLEncoder,java.util.List,ralvato.MediaBean" %><%--
 変換した動画の i-mode ページです (utn, url, jam[, top=1])。分割ファイルをダウンロードのリンクで並べ、
 jam があれば i アプリに戻るリンクを付けます (top はアプリの起動パラメタ)。idx があればその分割ファイルを返します。
--%><%!
	/** HTML の特殊文字を文字実体参照にします。 */
	static String h(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// クライアントはパラメタを windows-31j で URL エンコードする
	request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "windows-31j");
	String utn = request.getParameter("utn");
	String url = request.getParameter("url");
	String jam = request.getParameter("jam");
	MediaBean bean = new MediaBean(application.getRealPath("/"), utn);
	String idx = request.getParameter("idx");
	if (idx != null) {
		byte[] data = bean.getSegment(Integer.parseInt(idx));
		response.setContentType("video/3gpp");
		response.setContentLength(data.length);
		response.getOutputStream().write(data);
		return;
	}
	List<String[]> rows = bean.getStatus(url);
	String self = "media.jsp?utn=" + URLEncoder.encode(utn, "windows-31j") + "&url=" + URLEncoder.encode(rows.get(0)[2], "windows-31j");
%><html><head><title>動画再生</title></head><body>
<%= h(rows.get(0)[2]) %><br>
<% if (rows.size() == 1) { %>変換した動画はありません。<br>
<% }
	for (int i = 1; i < rows.size(); i++) {
		String[] r = rows.get(i); %><a href="<%= h(self + "&idx=" + (i - 1)) %>"><%= i %>:<%= Long.parseLong(r[1]) / 1024 %>KB(<%= h(r[2]) %>秒)<%= "0".equals(r[0]) ? "未完了" : "" %></a><br>
<% }
	if (jam != null && jam.length() > 0) { %><object declare id="app" data="<%= h(jam) %>.jam" type="application/x-jam"><param name="top" value="<%= "1".equals(request.getParameter("top")) ? "1" : "0" %>"></object>
<a ijam="#app" href="<%= h(self + "&jam=" + URLEncoder.encode(jam, "windows-31j")) %>">iアプリに戻る</a><br>
<% } %></body></html>
