/*
 * String constants naming the evaluation types: eight English and two Chinese. Every value is a
 * language prefix, then a content kind, then score. For example, an English sentence evaluation is
 * selected with en.sent.score.
 */
package com.beltelin.ssound.config;

public class SingTypeConfig {
    //选择的英文评测类型 中文评测类型

    public static final String TYPE_WORD = "en.word.score";
    public static final String TYPE_Paragraph = "en.pred.score";
    public static final String TYPE_SENT = "en.sent.score";
    public static final String TYPE_pic_article = "en.pict.score";
    public static final String TYPE_Question_answer = "en.pqan.score";
    public static final String TYPE_choc = "en.choc.score";
    public static final String TYPE_PCHA = "en.pcha.score";
    public static final String TYPE_ALPHA = "en.alpha.score";

    public static final String TYPE_CN_WORD = "cn.word.score";
    public static final String TYPE_CN_SENT = "cn.sent.score";


}
