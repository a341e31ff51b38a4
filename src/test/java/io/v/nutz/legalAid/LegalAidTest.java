/*
 * Runs the web app in an embedded Jetty server and drives the legal-aid endpoints over HTTP with
 * Basic sign-in. Each test checks both the JSON replies and the database, through the app's own
 * Dao. reset starts the server once, then empties the legal-aid tables and reseeds four accounts
 * before every test. send, call and list stack query building, the auth header and JSON parsing on
 * top of one another. Each test covers one feature: lawyers, slots, booking, booking records,
 * posts and replies, statistics, or page access.
 */
package io.v.nutz.legalAid;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.Mvcs;

public class LegalAidTest {

    /**
     * Root URL of the legal-aid endpoints. It stays null until the first reset starts the server
     * and is static, so later tests reuse it.
     */
    private static String base;

    /**
     * Taken from the running app's Ioc, so the tests read and write the same database the server
     * uses.
     */
    private static Dao dao;

    @Before
    public void reset() throws Exception {
        // JUnit builds a new instance for each test, so only this static check keeps the server
        // from starting twice.
        if (base == null) {
            // Port 0 lets the OS pick a free port; the actual port is read back from the connector
            // after start.
            Server server = new Server(0);
            WebAppContext app = new WebAppContext("src/main/webapp", "/");
            // Parent-first class loading makes the webapp share Nutz classes with the test, so
            // Mvcs.ctx() here sees the context the webapp set up.
            app.setParentLoaderPriority(true);
            server.setHandler(app);
            server.start();
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/platform/legalAid/";
            // The Ioc only exists after the app has started, so the Dao is looked up here.
            dao = Mvcs.ctx().getDefaultIoc().get(Dao.class, "dao");
        }
        // Each test starts with no lawyers, slots, posts, replies, front-end users or unions.
        for (String table : new String[]{"legal_aid_doctor", "legal_aid_appointment_info", "legal_aid_online_posts",
                "legal_aid_online_posts_reply", "`user`", "sys_union"}) {
            exec("DELETE FROM " + table);
        }
        // The admin account and its role link survive, because the tests sign in as admin with
        // password admin.
        exec("DELETE FROM sys_user WHERE id <> 'admin'");
        exec("DELETE FROM sys_user_role WHERE userid <> 'admin'");
        for (String id : new String[]{"t1", "t2", "l1", "l2"}) {
            // Each of t1, t2, l1 and l2 gets its id in the first three columns and a SHA2 hex of
            // pw as the password, which send uses to sign in.
            exec("INSERT INTO sys_user VALUES (@id, @id, @id, SHA2('pw', 256))", "id", id);
            // Each also gets a front-end user row with unionid u1, which yearIsCounted relies on.
            exec("INSERT INTO `user` (id, username, unionid) VALUES (@id, @id, 'u1')", "id", id);
        }
        // Only t1 and t2 get the teacher role; l1 and l2 have no role until they are made lawyers.
        exec("INSERT INTO sys_user_role VALUES ('t1', 'teacher'), ('t2', 'teacher')");
    }

    /**
     * params are name and value pairs: even positions hold @-parameter names and odd positions
     * hold their values.
     */
    private static void exec(String sql, Object... params) {
        Sql statement = Sqls.create(sql);
        for (int i = 0; i < params.length; i += 2) {
            statement.setParam((String) params[i], params[i + 1]);
        }
        dao.execute(statement);
    }

    /**
     * Start and end text are both startTime, and the timestamps are fixed at 1000 and 2000, so a
     * query range of 0 to 5000 always covers the slot. A null booker and a null stateId make a
     * free slot.
     */
    private static void slot(String id, String startTime, String booker, Integer stateId) {
        exec("INSERT INTO legal_aid_appointment_info (id, startTime, endTime, appointmentUser, stateId, startTimeTs, endTimeTs)"
                + " VALUES (@id, @t, @t, @u, @s, 1000, 2000)", "id", id, "t", startTime, "u", booker, "s", stateId);
    }

    /**
     * Returns null when no row has that id, which the delete checks rely on.
     */
    private static Record row(String table, String id) {
        return dao.fetch(table, Cnd.where("id", "=", id));
    }

    /**
     * Builds base + path + ? followed by name=value& pairs, encoding only the values. For example,
     * "id", "s 1" gives ...?id=s+1&.
     */
    private static HttpResponse<String> send(String user, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder(base + path + "?");
        for (int i = 0; i < params.length; i += 2) {
            query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(query.toString()));
        // A null user sends no Authorization header. admin's password is admin; every other
        // account uses pw.
        if (user != null) {
            String auth = user + ("admin".equals(user) ? ":admin" : ":pw");
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Expects a JSON body, so the page checks call send directly instead.
     */
    private static NutMap call(String user, String path, String... params) throws Exception {
        return Json.fromJson(NutMap.class, send(user, path, params).body());
    }

    /**
     * Pulls data.list out of a paged reply, which has the shape of Pagination.
     */
    private static List<NutMap> list(String user, String path, String... params) throws Exception {
        return call(user, path, params).getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    /**
     * Keeps the reply's order, so the list assertions check the sort order as well as membership.
     */
    private static List<String> ids(List<NutMap> rows) {
        return rows.stream().map(m -> m.getString("id")).collect(Collectors.toList());
    }

    @Test
    public void lawyerIsAddedOnceEditedListedAndDeleted() throws Exception {
        // The role id that the test expects doAdd to grant to each new lawyer.
        String role = "f07aceb8e7a847339d484b1d09d57388";
        exec("DELETE FROM `user`");
        call("admin", "doctorManager/doAdd", "userid", "l1", "specialty", "劳动法");
        call("admin", "doctorManager/doAdd", "userid", "l2", "specialty", "婚姻法");
        // A second add for l1 must fail with code 2 and leave a single role link.
        assertEquals(2, call("admin", "doctorManager/doAdd", "userid", "l1").getInt("code"));
        assertEquals(1, dao.count("sys_user_role", Cnd.where("userid", "=", "l1").and("roleid", "=", role)));

        String id = dao.fetch("legal_aid_doctor", Cnd.where("userid", "=", "l1")).getString("id");
        // Only jobTitle is sent, and the next check expects specialty to stay unchanged.
        call("admin", "doctorManager/doEdit", "id", id, "jobTitle", "主任");
        assertEquals("劳动法", row("legal_aid_doctor", id).getString("specialty"));
        assertEquals("主任", row("legal_aid_doctor", id).getString("jobTitle"));
        // The search names a column and a fragment; 劳动 must match only l1's 劳动法.
        NutMap page = call("admin", "doctorManager/pageData", "searchName", "pd.specialty", "searchKeyword", "劳动").getAs("data", NutMap.class);
        assertEquals(1, page.getInt("totalCount"));
        assertEquals("l1", page.getList("list", NutMap.class).get(0).getString("username"));

        call("admin", "doctorManager/doDelete", "id", id);
        assertNull(row("legal_aid_doctor", id));
        // Deleting the lawyer must also remove l1's role links.
        assertEquals(0, dao.count("sys_user_role", Cnd.where("userid", "=", "l1")));
    }

    @Test
    public void slotIsSetUpWithLawyerAndDeleted() throws Exception {
        call("admin", "appointmentSet/doAdd", "startTime", "2026-05-01 09:00:00", "endTime", "2026-05-01 10:00:00");
        Record slot = dao.fetch("legal_aid_appointment_info", Cnd.NEW());
        long start = slot.getLong("startTimeTs");
        // Timestamp.valueOf reads the text in the JVM's default zone, so this pins the stored
        // value to that zone.
        assertEquals(java.sql.Timestamp.valueOf("2026-05-01 09:00:00").getTime(), start);

        call("admin", "appointmentSet/doSetDoctor", "id", slot.getString("id"), "doctorUser", "l1");
        // The window runs from start to one hour (3600000 ms) later, which covers the new slot.
        NutMap set = call("admin", "appointmentSet/getAppointmentInfo", "startTimeTs", "" + start, "endTimeTs", "" + (start + 3600000))
                .getList("data", NutMap.class).get(0);
        assertEquals("l1", set.getString("doctorUserName"));
        // Giving a free slot a lawyer leaves its stateId null.
        assertNull(set.get("stateId"));
        call("admin", "appointmentSet/doDelete", "id", slot.getString("id"));
        assertEquals(0, dao.count("legal_aid_appointment_info"));
    }

    @Test
    public void lawyerOnSlotIsLeftOutAndBookedSlotTurnsBooked() throws Exception {
        exec("INSERT INTO legal_aid_doctor (id, userid) VALUES ('d1', 'l1'), ('d2', 'l2')");
        slot("s1", "2026-05-01 09:00:00", "t1", null);
        call("admin", "appointmentSet/doSetDoctor", "id", "s1", "doctorUser", "l1");
        // Assigning a lawyer to a slot that already has a booker sets its state to 2300.
        assertEquals(2300, row("legal_aid_appointment_info", "s1").getInt("stateId"));
        // l1 already has a slot within 0 to 5000, so only l2 is offered.
        assertEquals(List.of("l2"), ids(call("admin", "appointmentSet/selectQueryDoctorUser", "startTimeTs", "0", "endTimeTs", "5000")
                .getList("data", NutMap.class)));
        // The keyword t matches neither l1 nor l2, so the list is empty.
        assertEquals(List.of(), call("admin", "appointmentSet/selectQueryDoctorUser", "keyWord", "t", "startTimeTs", "0", "endTimeTs", "5000")
                .getList("data", NutMap.class));
    }

    @Test
    public void slotIsBookedOnce() throws Exception {
        slot("s1", "2026-05-01 09:00:00", null, null);
        NutMap re = call("t1", "appointmentApply/doApply", "id", "s1", "appointmentUserNote", "劳动合同");
        assertEquals("预约成功!", re.getString("msg"));
        // The second applicant gets code 2, and the slot keeps the first booker, their note and
        // state 2300.
        assertEquals(2, call("t2", "appointmentApply/doApply", "id", "s1", "appointmentUserNote", "x").getInt("code"));
        Record slot = row("legal_aid_appointment_info", "s1");
        assertEquals("t1", slot.getString("appointmentUser"));
        assertEquals("劳动合同", slot.getString("appointmentUserNote"));
        assertEquals(2300, slot.getInt("stateId"));
    }

    @Test
    public void recordsAreOwnOrAllFilteredAndCancelled() throws Exception {
        slot("s1", "2026-05-01 09:00:00", "t1", 2300);
        slot("s2", "2026-06-01 09:00:00", "t2", 2300);
        slot("s3", "2025-06-01 09:00:00", "t2", 2400);
        slot("s4", "2026-07-01 09:00:00", null, null);
        // A teacher sees only their own records. Admin sees every booked slot but not the free s4,
        // newest start first: s2 (2026-06), s1 (2026-05), s3 (2025-06).
        assertEquals(List.of("s1"), ids(list("t1", "appointment/applyList/pageData")));
        assertEquals(List.of("s2", "s1", "s3"), ids(list("admin", "appointment/applyList/pageData")));
        // The year filter reads the start year, and the stateId filter drops s3 with 2400.
        assertEquals(List.of("s3"), ids(list("admin", "appointment/applyList/pageData", "year", "2025")));
        assertEquals(List.of("s2", "s1"), ids(list("admin", "appointment/applyList/pageData", "stateId", "2300")));
        // t2 cancelling t1's record changes nothing; only the owner's cancel clears
        // appointmentUser.
        call("t2", "appointment/applyList/doCancel", "id", "s1");
        assertEquals("t1", row("legal_aid_appointment_info", "s1").get("appointmentUser"));
        call("t1", "appointment/applyList/doCancel", "id", "s1");
        assertNull(row("legal_aid_appointment_info", "s1").get("appointmentUser"));
    }

    @Test
    public void postIsAddedEditedRepliedAndDeleted() throws Exception {
        call("t1", "onlinePost/doAdd", "content", "工资被拖欠");
        String id = dao.fetch("legal_aid_online_posts", Cnd.NEW()).getString("id");
        // This edit also sends poster=t2, yet the post still shows in t1's own list below, so the
        // poster is not taken from the request.
        call("t1", "onlinePost/doEdit", "id", id, "content", "拖欠三个月", "poster", "t2");
        // t2's edit and delete of t1's post must not take effect, as the content and row checks
        // below show.
        call("t2", "onlinePost/doEdit", "id", id, "content", "x");
        call("t2", "onlinePost/doDelete", "id", id);
        call("admin", "onlinePost/doReply", "id", id, "replyContent", "可申请仲裁");
        NutMap post = list("t1", "onlinePost/pageData").get(0);
        assertEquals("拖欠三个月", post.getString("content"));
        NutMap reply = post.getList("replyList", NutMap.class).get(0);
        assertEquals("可申请仲裁", reply.getString("replyContent"));
        assertEquals("admin", reply.getString("replyUser"));
        call("t1", "onlinePost/doDelete", "id", id);
        assertNull(row("legal_aid_online_posts", id));
    }

    @Test
    public void boardMasksNamesAndListsAreOwnOrAllAndFiltered() throws Exception {
        exec("INSERT INTO legal_aid_online_posts (id, poster, postingTime) VALUES"
                + " ('p1', 't1', '2026-03-01 08:00:00'), ('p2', 't1', '2026-03-02 08:00:00'), ('p3', 't2', '2025-03-02 08:00:00')");
        call("t2", "onlinePostReply/doReply", "postId", "p1", "replyContent", "同问");
        NutMap post = list("t2", "onlinePostReply/pageData", "isReply", "true").get(0);
        // Board names are masked to the first character plus **, e.g. t1 becomes t**; reply names
        // are masked the same way.
        assertEquals("t**", post.getString("posterUserName"));
        assertEquals(1, post.getInt("replyCount"));
        assertEquals("t**", post.getList("replyList", NutMap.class).get(0).getString("replyUserName"));
        // With isReply false, the board lists posts that have no reply from any poster: p2 and p3.
        assertEquals(List.of("p2", "p3"), ids(list("t2", "onlinePostReply/pageData", "isReply", "false")));

        // onlinePost lists only the caller's own posts, while admin's list with a year filter
        // reaches t2's p3.
        assertEquals(List.of("p1", "p2"), ids(list("t1", "onlinePost/pageData")));
        assertEquals(List.of("p3"), ids(list("admin", "onlinePost/pageData", "year", "2025")));
        assertEquals(List.of("p1"), ids(list("t1", "onlinePost/pageData", "isReply", "true")));
        assertEquals(List.of("p2"), ids(list("t1", "onlinePost/pageData", "isReply", "false")));
    }

    @Test
    public void yearIsCounted() throws Exception {
        exec("INSERT INTO sys_union VALUES ('u1', '文学院', '01'), ('u2', '理学院', '02')");
        exec("INSERT INTO legal_aid_doctor (id, userid) VALUES ('d1', 'l1'), ('d2', 'l2')");
        slot("s1", "2026-05-01 09:00:00", "t1", 2300);
        slot("s2", "2026-05-02 09:00:00", null, null);
        slot("s3", "2025-05-02 09:00:00", "t2", 2300);
        exec("UPDATE legal_aid_appointment_info SET doctorUser = 'l1' WHERE id = 's1'");
        NutMap data = call("admin", "statistics/getData", "year", "2026").getAs("data", NutMap.class);
        // For 2026, s1 and s2 count, giving a total of 2 with 1 booked; s3 falls in 2025.
        assertEquals(NutMap.NEW().setv("total", 2).setv("successNum", 1), data.getAs("numberSessionMap", NutMap.class));
        // Only t1 booked in 2026, so one teacher was served.
        assertEquals(1, data.getInt("serviceTeacherCount"));
        // All four user rows carry unionid u1, yet userNum is 1, so it counts only users who
        // booked that year.
        assertEquals(1, data.getList("unionList", NutMap.class).get(0).getInt("userNum"));
        assertEquals(0, data.getList("unionList", NutMap.class).get(1).getInt("userNum"));
        // l1 served s1, and l2 served nothing.
        assertEquals(1, data.getList("doctorList", NutMap.class).get(0).getInt("serviceNum"));
        assertEquals(0, data.getList("doctorList", NutMap.class).get(1).getInt("serviceNum"));
    }

    @Test
    public void pageNeedsSignInAndPermission() throws Exception {
        assertTrue(send("admin", "statistics").body().contains("<title>预约统计</title>"));
        assertEquals(200, send("t1", "appointmentApply").statusCode());
        // t1 is signed in but lacks the statistics permission and gets a 302. Missing or unknown
        // credentials get 401.
        assertEquals(302, send("t1", "statistics").statusCode());
        assertEquals(401, send(null, "statistics").statusCode());
        assertEquals(401, send("nobody", "statistics").statusCode());
    }
}
