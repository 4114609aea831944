/*
 * Maps two DynamoDB tables, exam answers and exam questions, onto annotated Java beans and offers
 * static helpers that save, load, scan, query and delete those items, plus helpers to read a
 * table's status and to create a table. Every helper takes its client from
 * MainActivity.clientManager.ddb(), so that manager must exist before any call. Each mapper-based
 * helper also builds a fresh DynamoDBMapper around that client. Every caught
 * AmazonServiceException is handed to wipeCredentialsOnAuthError. After that, read helpers return
 * null or an empty string, and write helpers return without telling the caller the write failed.
 */
package tech.briterix.flylow;

import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDeleteExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;

import java.util.ArrayList;

public class DynamoDBManager {

    private static final String TAG = "DynamoDBManager";

    /*
     * The data objects below are mapped to DynamoDB tables:
     * 1. The DynamoDBTable annotation on the class expresses
     * which DynamoDB table the class maps to
     * 2. The DynamoDBHashKey and DynamoDBRangeKey annotations express the table key
     * that the attribute is the hash or range key for.
     * 3. The DynamoDBAttribute annotation maps the object attribute to a
     * DynamoDB attribute
     */

    //--------------------------------------------------//
    //-------------------Answer table-------------------//
    @DynamoDBTable(tableName = "examAnswers")
    public static class ExamAnswers {
        /**
         * The hash key (userId) and range key (questionId) together identify an answer. A user
         * therefore has at most one stored answer per question ID, and a later save with the same
         * pair writes to that same item.
         */
        private String userId;
        private Long questionId;
        private Integer examId;
        private Integer answerCol;
        /**
         * Unlike the other fields this is a primitive, so an answer whose correctness was never
         * set reads as false rather than null.
         */
        private boolean isRight;
        private Long answerTime;
        private Integer questionOrder;

        @DynamoDBHashKey(attributeName = "User ID")
        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        @DynamoDBRangeKey(attributeName = "Question ID")
        public Long getQuestionId() {
            return questionId;
        }

        public void setQuestionId(Long questionId) {
            this.questionId = questionId;
        }

        @DynamoDBAttribute(attributeName = "Exam ID")
        public Integer getExamId() {
            return examId;
        }

        public void setExamId(Integer examId) {
            this.examId = examId;
        }

        @DynamoDBAttribute(attributeName = "Answer Column")
        public Integer getAnswerCol() {
            return answerCol;
        }

        public void setAnswerCol(Integer answerCol) {
            this.answerCol = answerCol;
        }

        @DynamoDBAttribute(attributeName = "Is Right")
        public boolean isRight() {
            return isRight;
        }

        public void setRight(boolean right) {
            isRight = right;
        }

        @DynamoDBAttribute(attributeName = "Answer Time")
        public Long getAnswerTime() {
            return answerTime;
        }

        public void setAnswerTime(Long answerTime) {
            this.answerTime = answerTime;
        }

        @DynamoDBAttribute(attributeName = "Question Order")
        public Integer getQuestionOrder() {
            return questionOrder;
        }

        public void setQuestionOrder(Integer questionOrder) {
            this.questionOrder = questionOrder;
        }
    }

    //--------------------------------------------------//
    //----------------Insert Answer data----------------//
    public static void insertAnswer(ExamAnswers answer) {

        // The mapper reads the table name and the key and attribute names from the annotations on
        // ExamAnswers, so the answer must carry both userId and questionId before save is called.
        final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);

        try {
            Log.d(TAG, "Inserting answer");
            mapper.save(answer);
            Log.d(TAG, "Answer inserted");
        } catch (final AmazonServiceException ex) {
            Log.e(TAG, "Error inserting users");
            // The failure is only logged and passed on to the client manager; the method returns
            // normally either way.
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }

    //----------------------------------------------------//
    //-------------------Question table-------------------//
    @DynamoDBTable(tableName = "examQuestions")
    public static class ExamQuestions {

        /**
         * Questions are keyed by Question ID as hash key and Exam ID as range key, so loading a
         * single question needs both values, in that order.
         */
        private Long questionId;
        private Integer examId;
        private String question;
        private String rightAnswer;
        private String wrongAnswer1;
        private String wrongAnswer2;
        private String wrongAnswer3;
        private String wrongAnswer4;
        private String type;
        private String difficulty;

        @DynamoDBHashKey(attributeName = "Question ID")
        public Long getQuestionId() {
            return questionId;
        }

        public void setQuestionId(Long questionId) {
            this.questionId = questionId;
        }

        @DynamoDBRangeKey(attributeName = "Exam ID")
        public Integer getExamId() {
            return examId;
        }

        public void setExamId(Integer examId) {
            this.examId = examId;
        }

        @DynamoDBAttribute(attributeName = "Question")
        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        @DynamoDBAttribute(attributeName = "Right Answer")
        public String getRightAnswer() {
            return rightAnswer;
        }

        public void setRightAnswer(String rightAnswer) {
            this.rightAnswer = rightAnswer;
        }

        @DynamoDBAttribute(attributeName = "Wrong Answer 1")
        public String getWrongAnswer1() {
            return wrongAnswer1;
        }

        public void setWrongAnswer1(String wrongAnswer1) {
            this.wrongAnswer1 = wrongAnswer1;
        }

        @DynamoDBAttribute(attributeName = "Wrong Answer 2")
        public String getWrongAnswer2() {
            return wrongAnswer2;
        }

        public void setWrongAnswer2(String wrongAnswer2) {
            this.wrongAnswer2 = wrongAnswer2;
        }

        @DynamoDBAttribute(attributeName = "Wrong Answer 3")
        public String getWrongAnswer3() {
            return wrongAnswer3;
        }

        public void setWrongAnswer3(String wrongAnswer3) {
            this.wrongAnswer3 = wrongAnswer3;
        }

        @DynamoDBAttribute(attributeName = "Wrong Answer 4")
        public String getWrongAnswer4() {
            return wrongAnswer4;
        }

        public void setWrongAnswer4(String wrongAnswer4) {
            this.wrongAnswer4 = wrongAnswer4;
        }

        @DynamoDBAttribute(attributeName = "Type")
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @DynamoDBAttribute(attributeName = "Difficulty")
        public String getDifficulty() {
            return difficulty;
        }

        public void setDifficulty(String difficulty) {
            this.difficulty = difficulty;
        }
    }

    //--------------------------------------------------//
    //------------------Search Question-----------------//
    public static ArrayList<ExamQuestions> getQuestions(int examId) {

        final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
        // DynamoDB numeric values travel as strings, so an examId of 3 is sent as "3" with an
        // equality test. A scan reads the whole table and applies this filter to what it has read;
        // it does not look items up by key.
        scanExpression.addFilterCondition("Exam ID", new Condition()
                .withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(new AttributeValue().withN(Integer.toString(examId))));

        try {
            Log.d(TAG, "Searching questions");
            // The filter keeps the questions of this exam. size() forces all result pages to load
            // before the copy below.
            PaginatedScanList<ExamQuestions> result = mapper.scan(ExamQuestions.class, scanExpression);
            Log.d(TAG, "Found " + result.size() + " questions!");

            // Copying into an ArrayList gives the caller an ordinary list. If no question matches,
            // the result is an empty list rather than null.
            final ArrayList<ExamQuestions> questions = new ArrayList<>();

            for(ExamQuestions qtn : result) {
                questions.add(qtn);
            }

            return questions;

        } catch (AmazonServiceException ex) {
            Log.d(TAG, "Error searching questions");
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }

        // Reached only after a service error. Callers must treat null (request failed) differently
        // from an empty list (no questions for this exam).
        return null;
    }

    //--------------------------------------------------//
    //----------------Search one Question---------------//
    public static ExamQuestions getQuestion(long questionId, int examId) {

        final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);

        try {
            Log.d(TAG, "Loading question " + questionId);
            // The arguments follow the key schema: questionId is the hash key and examId the range
            // key. DynamoDBMapper.load returns null when no item has that key pair, so null here
            // can mean either "not found" or, via the catch below, a service error.
            return mapper.load(ExamQuestions.class, questionId, examId);
        } catch (final AmazonServiceException ex) {
            Log.d(TAG, "Error loading question");
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }

        return null;
    }

    /*
     * Updates a single user answer record
     */
    public static void updateUserAnswer(ExamAnswers answer) {
        // Does the same save as insertAnswer, without logging. Attributes present on the object
        // are written to the item keyed by its userId and questionId.
        final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
        final DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {

            mapper.save(answer);
        } catch (final AmazonServiceException ex) {
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }

    /*
     * Deletes a single user answer record.
     */
    public static void deleteUserAnswer(ExamAnswers answer) {
        final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
        final DynamoDBMapper mapper = new DynamoDBMapper(ddb);

        try {
            // The item to remove is identified only by the answer's userId and questionId; its
            // other fields do not select what is deleted.
            mapper.delete(answer);
        } catch (final AmazonServiceException ex) {
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }

    /*
     * Removes the answers of a user
     */
    public static void cleanUserAnswers(final int userId) {
        // The hash key of the answers table is a String, so the int id is converted first; a
        // userId of 42 queries for "42". The query gives only the hash key, so it matches every
        // answer of that user whatever its question ID.
        final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
        final DynamoDBMapper mapper = new DynamoDBMapper(ddb);

        // An empty delete expression adds no condition, so each matched item is deleted
        // unconditionally.
        DynamoDBDeleteExpression deleteExpression = new DynamoDBDeleteExpression();

        try {
            ExamAnswers hashKey = new ExamAnswers();
            hashKey.setUserId(Integer.toString(userId));
            DynamoDBQueryExpression<ExamAnswers> queryExpression =
                    new DynamoDBQueryExpression<ExamAnswers>().withHashKeyValues(hashKey);
            // Items are deleted one at a time while the query results are iterated. If a service
            // error interrupts the loop, answers already deleted stay deleted and the rest remain.
            for (ExamAnswers answer : mapper.query(ExamAnswers.class, queryExpression)) {
                mapper.delete(answer, deleteExpression);
            }
        } catch (final AmazonServiceException ex) {
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }

    /*
     * Retrieves a table's status, or an empty string if the table does not exists.
     */
    public static String getTestTableStatus(String tableName) {
        // Returns the status string reported by DescribeTable. An empty string results from three
        // cases: the table is missing, the status is null, or any other service error occurred. An
        // empty result therefore does not prove the table is absent.
        try {
            AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();
            DescribeTableRequest request = new DescribeTableRequest().withTableName(tableName);
            DescribeTableResult result = ddb.describeTable(request);
            String status = result.getTable().getTableStatus();
            return status == null ? "" : status;
        } catch (ResourceNotFoundException e) {
            // This catch must come before the AmazonServiceException one because
            // ResourceNotFoundException is a subclass of it. A missing table is thus reported as
            // "" without touching credentials.
            return "";
        } catch (AmazonServiceException ex) {
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }
        return "";
    }

    /*
     * Sends a request to create the test table.
     */
    public static void createTable() {
        Log.d(TAG, "Create table called");

        final AmazonDynamoDBClient ddb = MainActivity.clientManager.ddb();

        // The table named below has a single numeric hash key, userNo. The key schema and the
        // attribute definition must name the same attribute, or DynamoDB rejects the request.
        KeySchemaElement kse = new KeySchemaElement()
                .withAttributeName("userNo")
                .withKeyType(KeyType.HASH);

        AttributeDefinition ad =
                new AttributeDefinition()
                        .withAttributeName("userNo")
                        .withAttributeType(ScalarAttributeType.N);

        // One read and one write capacity unit is the smallest provisioned throughput DynamoDB
        // accepts.
        ProvisionedThroughput pt = new ProvisionedThroughput()
                .withReadCapacityUnits(1L)
                .withWriteCapacityUnits(1L);

        CreateTableRequest request = new CreateTableRequest()
                .withTableName("teste")
                .withKeySchema(kse)
                .withAttributeDefinitions(ad)
                .withProvisionedThroughput(pt);

        try {
            Log.d(TAG, "Sending Create table request");
            // DynamoDB accepts the request and builds the table asynchronously, so the table is
            // not ready when this call returns; its progress can be read with
            // getTestTableStatus("teste"). If the table already exists, the service throws an
            // AmazonServiceException subclass, which is caught below like any other failure.
            ddb.createTable(request);
            Log.d(TAG, "Create request response successfully recieved");
        } catch (AmazonServiceException ex) {
            Log.e(TAG, "Error sending create table request", ex);
            MainActivity.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }
}
