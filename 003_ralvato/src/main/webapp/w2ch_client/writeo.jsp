<%-- 返事(お久)、新規(お久) の書き込み: write.jsp と同じフォームです。 --%><jsp:forward page="write.jsp"/>
