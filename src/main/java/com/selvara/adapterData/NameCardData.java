package com.selvara.adapterData;

/**
 * One card of the name card list. The head card uses headImageUrl, name and englishName; detail
 * cards use title, detail and buttonImage (0 means no button).
 */
public class NameCardData {
    private String title;
    private String detail;
    private int buttonImage;
    private String headImageUrl;
    private String name;
    private String englishName;

    public int getButtonImage() {
        return buttonImage;
    }

    public String getDetail() {
        return detail;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setButtonImage(int buttonImage) {
        this.buttonImage = buttonImage;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
