<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" import="ralvato.*" %><%@ include file="/WEB-INF/w2ch.jspf" %><%--
  w2ch-server のトップページ: i アプリ (jam) のダウンロード、設定情報、他の w2ch サーバ、W2Ch のスレッド。
--%><html><head><title>w2ch-server</title></head><body>
<h1>w2ch-server</h1>
<h2>ダウンロード</h2>
<%= launch(request, "W2Ch", null, "W2Ch") %><br>
<%
	String[][] jams = BaseServlet.getJamlist();
	JamListBean jlb = new JamListBean();
	for (int i = 0; jams != null && i < jams.length; i++) {
		if (jams[i].length > 1) {
			String name = jlb.getJamname(jams[i]);
%><%= launch(request, name, null, h(name) + " (" + h(jams[i][1]) + ")") %>&nbsp;<%= launch(request, "nsd" + name, null, "SDなし") %><br>
<%
		}
	}
%>
<h2>設定</h2>
<%= BaseServlet.getSettingInfo() %>
<h2>w2ch サーバ</h2>
<%
	String[][] servers = ServerListUtil.getServerList();
	for (int i = 0; servers != null && i < servers.length; i++) {
%><%= servers[i].length > 1 ? "<a href=\"" + h(servers[i][1]) + "\">" + h(servers[i][0]) + "</a>" : h(servers[i][0]) %><br>
<%
	}
%>
<h2>W2Ch のスレッド</h2>
<%= ThreadBean.getW2ChThreadLink() %>
</body></html>
