/*
 * Exercises DynamoDBManager against the DynamoDB endpoint from Config, mostly writing through the
 * manager and reading back through a separate DynamoDBMapper on the same client. Ids come from
 * System.nanoTime so rows left by earlier runs don't collide, and checks on shared tables look for
 * presence rather than exact lists. The last test covers the Cognito identity and the credential
 * cache behind the DynamoDB client.
 */
package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tech.briterix.flylow.DynamoDBManager.ExamAnswers;
import tech.briterix.flylow.DynamoDBManager.ExamQuestions;

public class DynamoDBManagerTest extends AppTest {

    /**
     * Independent reader on the app's shared client, so the checks don't go through the code under
     * test.
     */
    private static DynamoDBMapper mapper() {
        return new DynamoDBMapper(MainActivity.clientManager.ddb());
    }

    /**
     * Every answer here belongs to exam 1; the row is loaded by user id and question id, the hash
     * and range key order that load takes.
     */
    private static ExamAnswers answer(String userId, long questionId, int column) {
        ExamAnswers answer = new ExamAnswers();
        answer.setUserId(userId);
        answer.setQuestionId(questionId);
        answer.setExamId(1);
        answer.setAnswerCol(column);
        return answer;
    }

    @Test
    public void insertUpdateAndDeleteAnAnswer() {
        String user = "user" + System.nanoTime();
        ExamAnswers answer = answer(user, 1L, 2);
        DynamoDBManager.insertAnswer(answer);
        assertEquals(Integer.valueOf(2), mapper().load(ExamAnswers.class, user, 1L).getAnswerCol());

        answer.setAnswerCol(3);
        DynamoDBManager.updateUserAnswer(answer);
        assertEquals(Integer.valueOf(3), mapper().load(ExamAnswers.class, user, 1L).getAnswerCol());

        DynamoDBManager.deleteUserAnswer(answer);
        assertNull(mapper().load(ExamAnswers.class, user, 1L));
    }

    @Test
    public void cleanRemovesOnlyThatUsersAnswers() {
        // Modulo 1e9 keeps the value below Integer.MAX_VALUE, so the cast cannot overflow and user
        // + 1 still fits; cleanUserAnswers takes an int while rows store its decimal string.
        int user = (int) (System.nanoTime() % 1000000000L);
        // A neighbouring id, as with 123456789 and 123456790, whose answer must survive the clean.
        String other = Integer.toString(user + 1);
        DynamoDBManager.insertAnswer(answer(Integer.toString(user), 1L, 1));
        DynamoDBManager.insertAnswer(answer(Integer.toString(user), 2L, 1));
        DynamoDBManager.insertAnswer(answer(other, 1L, 1));

        DynamoDBManager.cleanUserAnswers(user);
        assertNull(mapper().load(ExamAnswers.class, Integer.toString(user), 1L));
        assertNull(mapper().load(ExamAnswers.class, Integer.toString(user), 2L));
        assertNotNull(mapper().load(ExamAnswers.class, other, 1L));
    }

    @Test
    public void readsQuestions() {
        long id = System.nanoTime();
        for (long questionId : new long[] {id, id + 1, id + 2}) {
            ExamQuestions question = new ExamQuestions();
            question.setQuestionId(questionId);
            // The third question goes to exam 2 so filtering by exam can be seen.
            question.setExamId(questionId == id + 2 ? 2 : 1);
            question.setQuestion("Question " + questionId);
            mapper().save(question);
        }

        List<Long> ids = new ArrayList<Long>();
        for (ExamQuestions question : DynamoDBManager.getQuestions(1)) {
            ids.add(question.getQuestionId());
        }
        // The table may hold questions from earlier runs, so only presence is checked.
        assertTrue(ids.contains(id) && ids.contains(id + 1));
        assertFalse(ids.contains(id + 2));
        assertEquals("Question " + id, DynamoDBManager.getQuestion(id, 1).getQuestion());
        // That question id exists, but under exam 1, so asking for it in exam 2 yields null.
        assertNull(DynamoDBManager.getQuestion(id, 2));
    }

    @Test
    public void createsTheTestTable() throws Exception {
        DynamoDBManager.createTable();
        // The table may not be ACTIVE right after the call, so its status is polled.
        await(() -> "ACTIVE".equals(DynamoDBManager.getTestTableStatus("teste")));
        // An unknown table gives an empty status rather than throwing.
        assertEquals("", DynamoDBManager.getTestTableStatus("noSuchTable"));
    }

    @Test
    public void identityAndAuthErrors() {
        String identityId = MainActivity.clientManager.getIdentityId();
        // A region prefix plus 36 hex digits and dashes; the second call must return the same id
        // from the cache.
        assertTrue(identityId, identityId.matches("us-east-1:[0-9a-f-]{36}"));
        assertEquals(identityId, MainActivity.clientManager.getIdentityId());

        // A DynamoDB call gets credentials for that identity from the sign-in service.
        DynamoDBManager.getTestTableStatus("noSuchTable");
        assertTrue(hasCachedCredentials());

        AmazonServiceException throttled = new AmazonServiceException("slow down");
        throttled.setErrorCode("ThrottlingException");
        // ThrottlingException is not in the auth error list, so nothing is cleared.
        assertFalse(MainActivity.clientManager.wipeCredentialsOnAuthError(throttled));
        assertTrue(hasCachedCredentials());

        AmazonServiceException refused = new AmazonServiceException("bad token");
        refused.setErrorCode("UnrecognizedClientException");
        assertTrue(MainActivity.clientManager.wipeCredentialsOnAuthError(refused));
        assertFalse(hasCachedCredentials());
    }

    /**
     * Looks for any key ending in .accessKey in the preferences file where the Cognito provider
     * caches credentials.
     */
    private static boolean hasCachedCredentials() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        for (String key : prefs.getAll().keySet()) {
            if (key.endsWith(".accessKey")) {
                return true;
            }
        }
        return false;
    }
}
