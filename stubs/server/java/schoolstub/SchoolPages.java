/*
 * Stand-in for the school web server (schoolWebAddress): the pages the app's web views load
 * (schoolWebAddress + /<page>?os=ANDROID&userId=...). Each lists the store's items for that user;
 * an item calls the page's androidface method (the activity's @JavascriptInterface) with its id.
 */
package schoolstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the HTML list pages for one user from the live store of the SchoolServer it is given, one
 * switch branch per name in NAMES; any other name gives null. Each entry becomes an li element,
 * and entries that take a script get an onclick that calls an androidface method with the item's
 * id, plus a number when the method takes one. Reading the message page also sets read on each
 * message it lists, so the unread count reported afterwards drops. A page with no entries shows a
 * single placeholder item.
 */
final class SchoolPages {
    static final List<String> NAMES = Arrays.asList("studentmessagelist", "studentlessonnotelist", "studentresourcelist",
            "studentbatalist", "studentassignmentlist", "wrongquestionlist", "jobanalysis", "comparativeanalysis",
            "resourceanalysis", "interactionanalysis");

    private final SchoolServer s;

    SchoolPages(SchoolServer server) {
        this.s = server;
    }

    String page(String name, String userId) {
        String user = userId == null ? "" : userId;
        StringBuilder b = new StringBuilder();
        switch (name) {
            case "studentmessagelist": // MessageActivity: reading the list marks the messages read
                for (Object o : s.list("messages")) {
                    JSONObject m = (JSONObject) o;
                    if (!user.equals(m.getString("toId"))) continue;
                    item(b, null, m.getString("title") + (m.getBooleanValue("read") ? "" : "（未读）"),
                            m.getString("createdTime") + " " + m.getString("content"));
                    m.put("read", true);
                }
                return html("我的消息", b, "");
            case "studentlessonnotelist": // ClassRecordActivity.viewInteraction(actionId, type)
                for (Object o : s.list("interactions")) {
                    JSONObject ia = (JSONObject) o;
                    List<JSONObject> mine = s.records(ia.getString("id"), user);
                    if (ia.getIntValue("recordType") == 0 || mine.isEmpty()) continue;
                    String answer = mine.get(0).getString("interactionContent");
                    item(b, call("viewInteraction", ia.getString("id"), ia.getIntValue("recordType")), ia.getString("title"),
                            "作答：" + (answer == null || answer.isEmpty() ? "笔记/图片" : answer));
                }
                return html("课中记录", b, "");
            case "studentresourcelist": // ResourceShareActivity.viewResource(id)
                for (Object o : s.list("resources")) {
                    JSONObject r = (JSONObject) o;
                    JSONObject f = SchoolServer.find(s.list("files"), "id", r.getString("fileId"));
                    item(b, call("viewResource", r.getString("fileId"), null), r.getString("title"),
                            f.getString("filename") + "，" + f.getIntValue("size") + " 字节");
                }
                return html("资源共享", b, "");
            case "studentbatalist": // ResourceRecommendent.viewResource(id) / viewRecommendQuestion(id, flag)
                for (Object o : s.list("recommends")) {
                    JSONObject r = (JSONObject) o;
                    if ("question".equals(r.getString("kind"))) {
                        boolean done = r.getJSONObject("answers").containsKey(user);
                        item(b, call("viewRecommendQuestion", r.getString("id"), done ? 2 : 1), r.getString("title"),
                                done ? "已作答，查看结果" : "未作答");
                    } else {
                        item(b, call("viewResource", r.getString("id"), null), r.getString("title"), "推荐资源");
                    }
                }
                return html("资源推荐", b, "var recommenddom = {detail: {queryQuestion: function () { location.reload(); }}};");
            case "studentassignmentlist": // WorkRecordActivity.viewTask(id, type): 1 answer, 2 marking, 3 redo
                for (Object o : s.list("tasks")) {
                    JSONObject t = (JSONObject) o;
                    if (s.answered(t, user)) {
                        double[] score = s.taskScore(t, user);
                        item(b, call("viewTask", t.getString("id"), 2), t.getString("title") + "（查看批改）",
                                "得分 " + fmt(score[0]) + " / " + fmt(score[1]));
                        item(b, call("viewTask", t.getString("id"), 3), t.getString("title") + "（再练一次）", "");
                    } else {
                        item(b, call("viewTask", t.getString("id"), 1), t.getString("title") + "（作答）", "未提交");
                    }
                }
                return html("作业记录", b, "var assignmentdom = {list: {query: function () { location.reload(); }}};");
            case "wrongquestionlist": // MyWrongActivity.viewWrongQuestion(id, flag)
                for (Object o : s.list("wrongQuestions")) {
                    JSONObject w = (JSONObject) o;
                    item(b, call("viewWrongQuestion", w.getString("id"), w.getIntValue("flag")), w.getString("title"),
                            w.getJSONObject("answerResult").getBooleanValue("redone") ? "已重做" : "待重做");
                }
                return html("我的错题", b, "");
            case "jobanalysis":
                for (Object o : s.list("tasks")) {
                    JSONObject t = (JSONObject) o;
                    double[] score = s.taskScore(t, user);
                    item(b, null, t.getString("title"), s.answered(t, user) ? "得分 " + fmt(score[0]) + " / " + fmt(score[1]) : "未提交");
                }
                return html("作业分析", b, "");
            case "comparativeanalysis":
                for (Object o : s.list("tasks")) {
                    JSONObject t = (JSONObject) o;
                    double sum = 0;
                    int count = 0;
                    for (String student : t.getJSONObject("answers").keySet()) {
                        double[] score = s.taskScore(t, student);
                        sum += score[0] / score[1];
                        count++;
                    }
                    double[] mine = s.taskScore(t, user);
                    item(b, null, t.getString("title"), "我的得分率 " + (s.answered(t, user) ? percent(mine[0] / mine[1]) : "—")
                            + "，班级平均 " + (count == 0 ? "—" : percent(sum / count)));
                }
                return html("对比分析", b, "");
            case "resourceanalysis": {
                JSONArray recommends = s.list("recommends");
                int questions = 0, done = 0;
                for (Object o : recommends) {
                    JSONObject r = (JSONObject) o;
                    if (!"question".equals(r.getString("kind"))) continue;
                    questions++;
                    if (r.getJSONObject("answers").containsKey(user)) done++;
                }
                item(b, null, "共享资源", s.list("resources").size() + " 个");
                item(b, null, "推荐资源", (recommends.size() - questions) + " 个");
                item(b, null, "推荐题", "已作答 " + done + " / " + questions);
                return html("学生资源分析", b, "");
            }
            case "interactionanalysis": {
                Map<String, Integer> counts = new TreeMap<>();
                for (JSONObject r : s.records(null, user)) {
                    String kind = kind(r.getIntValue("classroomType"));
                    counts.put(kind, counts.containsKey(kind) ? counts.get(kind) + 1 : 1);
                }
                for (Map.Entry<String, Integer> e : counts.entrySet()) item(b, null, e.getKey(), e.getValue() + " 次");
                return html("课堂互动分析", b, "");
            }
            default:
                return null;
        }
    }

    private static String kind(int classroomType) {
        switch (classroomType) {
            case 51: return "点名签到";
            case 52: return "投票/测试";
            case 53: case 54: case 57: return "课堂练习";
            case 59: return "随机抽答";
            default: return "其他互动";
        }
    }

    /** androidface.<method>('<id>'[, <number>]) */
    private static String call(String method, String id, Integer number) {
        return "androidface." + method + "('" + id.replace("\\", "\\\\").replace("'", "\\'") + "'"
                + (number == null ? "" : ", " + number) + ")";
    }

    private static void item(StringBuilder b, String script, String title, String detail) {
        b.append("<li>");
        if (script != null) b.append("<a href=\"#\" onclick=\"").append(esc(script)).append("; return false;\">");
        b.append(esc(title));
        if (script != null) b.append("</a>");
        if (!detail.isEmpty()) b.append(" <small>").append(esc(detail)).append("</small>");
        b.append("</li>\n");
    }

    private static String html(String title, StringBuilder items, String script) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><script>" + script + "</script></head>\n<body><h3>" + esc(title)
                + "</h3>\n<ul>\n" + (items.length() == 0 ? "<li>暂无内容</li>\n" : items) + "</ul></body></html>\n";
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String fmt(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String percent(double d) {
        return Math.round(d * 100) + "%";
    }
}
