/*
 * A news item whose body text, comment flags and category title are copied into its own fields at
 * construction. getBodyModel falls back on these copies when no stored body exists.
 */
package com.garmeria.irib.model;

import java.io.Serializable;

public class LaterModel extends NewsModel implements Serializable{
	
	private String body;
	private String catTitle;
	private boolean comments_view_status;
	private boolean comments_form_status;
	
	

	public LaterModel() {
		super();
	}

	/**
	 * Copies the news fields but not the language, so save() later assigns the current one.
	 * Without a stored body, body stays null and both flags stay false. catTitle is resolved now,
	 * so a missing category leaves the fixed fallback label from getCatString.
	 */
	public LaterModel(NewsModel newsModel) {
		super(newsModel.getRid(), newsModel.getTitle(), newsModel.getRutitr(), newsModel.getSubtitle(), newsModel.getPdate(), newsModel.getNvimg(), newsModel.getTags(), newsModel.getAuthor(), newsModel.getStitle(), newsModel.getTitle2(), newsModel.getSnews(), newsModel.getSource(), newsModel.getService_id(), newsModel.getCat_id(), newsModel.getSec_id(), newsModel.getHits());
		
		BodyModel bodyModel = newsModel.getBodyModel();
		if (bodyModel != null) {
			body = bodyModel.getBody();
			comments_form_status = bodyModel.getComments_form_status();
			comments_view_status = bodyModel.getComments_view_status();
		}
		catTitle = newsModel.getCatString();
	}

	public boolean getComments_view_status() {
		return comments_view_status;
	}



	public boolean getComments_form_status() {
		return comments_form_status;
	}



	public String getBody() {
		return body;
	}



	public String getCatTitle() {
		return catTitle;
	}

	/**
	 * The stored body, or, once stored bodies are trimmed, the one kept with this item.
	 */
	@Override
	public BodyModel getBodyModel() {
		BodyModel stored = super.getBodyModel();
		// The rebuilt body carries no related links.
		return stored != null ? stored : new BodyModel(body, getSnews(), comments_view_status, comments_form_status, null);
	}
}
