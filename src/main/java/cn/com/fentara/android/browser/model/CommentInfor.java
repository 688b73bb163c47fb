/*
 * Serializable holder of comment settings (forbid time, anonymous and login flags, brief and
 * content limits) plus the article they apply to; Config.commentInfor keeps one shared instance.
 */
package cn.com.fentara.android.browser.model;

import java.io.Serializable;

/**
 * 评论设置
 */
public class CommentInfor implements Serializable {
	/**
	 * Fixed UID so serialized copies stay readable while the fields are unchanged; serializing
	 * also requires ArticleModel to be Serializable, which it is.
	 */
	private static final long serialVersionUID = 1L;

	private String inForbidTime;
	private String commentAnonymous;
	private String commentLogin;
	private String briefLimit;
	/**
	 * The limits are strings, so a caller comparing lengths must parse them first, e.g. "500" to
	 * 500.
	 */
	private String contentLimit;
	private ArticleModel articleModel;

	public String getInForbidTime() {
		return inForbidTime;
	}

	public void setInForbidTime(String inForbidTime) {
		this.inForbidTime = inForbidTime;
	}

	public String getCommentAnonymous() {
		return commentAnonymous;
	}

	public void setCommentAnonymous(String commentAnonymous) {
		this.commentAnonymous = commentAnonymous;
	}

	public void setCommentLogin(String commentLogin) {
		this.commentLogin = commentLogin;
	}

	public void setBriefLimit(String briefLimit) {
		this.briefLimit = briefLimit;
	}

	public String getContentLimit() {
		return contentLimit;
	}

	public void setContentLimit(String contentLimit) {
		this.contentLimit = contentLimit;
	}

	public ArticleModel getArticleModel() {
		return articleModel;
	}

	public void setArticleModel(ArticleModel articleModel) {
		this.articleModel = articleModel;
	}
}
