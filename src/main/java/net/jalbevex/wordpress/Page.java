package net.jalbevex.wordpress;

/**
 * A blog post: its title and its content (description). The getters are what the
 * introspecting serializer writes as the struct's members.
 */
public class Page {
	private String title;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
