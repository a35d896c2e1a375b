package com.calsavex.ads.request;

import androidx.annotation.NonNull;

import com.calsavex.ads.consent.CompliantState;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fluent setters that write straight into the wrapped AdRequest's data. Nothing is copied, so
 * every call changes that request at once, and build() returns the same instance.
 */
public class AdRequestBuilder {

    final private AdRequestData requestData;

    final private AdRequest adRequest;
    public AdRequestBuilder(AdRequest ar){
        this.adRequest = ar;
        // The same AdRequestData instance the request holds, not a copy.
        requestData = ar.getAdRequestData();
    }
    public AdRequest build() {
        return this.adRequest;
    }

    /**
     * Serializes the current data into a new JSONObject on every call.
     */
    public JSONObject body(){
        return this.requestData.body();
    }

    /**
     * Sets the app categories that describe the app's content.
     *
     * @param cat ArrayList<String>
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setCat(@NonNull ArrayList<String> cat) {
        // The list is stored by reference, as in every list setter here, so later changes the
        // caller makes to it show up in the next body.
        this.requestData.appData.categories = cat;
        return this;
    }

    public AdRequestBuilder setSectionCats(@NonNull ArrayList<String> sectionCats) {
        this.requestData.appData.sectionCategories = sectionCats;
        return this;
    }

    public AdRequestBuilder setPageCat(@NonNull ArrayList<String> pageCat) {
        this.requestData.appData.pageCategories = pageCat;
        return this;
    }

    public AdRequestBuilder setAppVersion(@NonNull String appVersion) {
        this.requestData.appData.version = appVersion;
        return this;
    }

    public AdRequestBuilder setPrivacyPolicy(int privacyPolicy) {
        this.requestData.appData.privacyPolicy = privacyPolicy;
        return this;
    }

    public AdRequestBuilder setPaid(int paid) {
        this.requestData.appData.paid = paid;
        return this;
    }

    public AdRequestBuilder setStoreUrl(@NonNull String storeUrl) {
        this.requestData.appData.storeUrl = storeUrl;
        return this;
    }



    public AdRequestBuilder setDomain(@NonNull String domain) {
        this.requestData.appData.publisher.domain = domain;
        return this;
    }

    public AdRequestBuilder setPublisherCats(@NonNull ArrayList<String> cats) {
        this.requestData.appData.publisher.categories = cats;
        return  this;
    }

    public AdRequestBuilder setContentId(@NonNull String id) {
        this.requestData.appData.content.contentId = id;
        return this;
    }
    public AdRequestBuilder setContentEpisode(int episode) {
        this.requestData.appData.content.episode = episode;
        return this;
    }

    public AdRequestBuilder setContentTitle(@NonNull String title) {
        this.requestData.appData.content.title = title;
        return this;
    }
    public AdRequestBuilder setContentSeries(@NonNull String series) {
        this.requestData.appData.content.series = series;
        return this;
    }

    public AdRequestBuilder setContentSeason(@NonNull String season) {
        this.requestData.appData.content.season = season;
        return this;
    }
    public AdRequestBuilder setContentArtist(@NonNull String artist) {
        this.requestData.appData.content.artist = artist;
        return this;
    }
    public AdRequestBuilder setContentGenre(@NonNull String genre) {
        this.requestData.appData.content.genre = genre;
        return this;
    }
    public AdRequestBuilder setContentAlbum(@NonNull String album) {
        this.requestData.appData.content.album = album;
        return this;
    }
    public AdRequestBuilder setContentIsrc(@NonNull String isrc) {
        this.requestData.appData.content.isrc = isrc;
        return this;
    }
    public AdRequestBuilder setContentProducer(@NonNull AppContentData.ContentProducer producer) {
        this.requestData.appData.content.producer = producer;
        return this;
    }
    public AdRequestBuilder setContentUrl(@NonNull String url) {
        this.requestData.appData.content.url = url;
        return this;
    }
    public AdRequestBuilder setContentCat(@NonNull ArrayList<String> cat) {
        this.requestData.appData.content.categories = cat;
        return this;
    }
    public AdRequestBuilder setContentProdq(int prodq) {
        this.requestData.appData.content.productionQuality = prodq;
        return this;
    }
    public AdRequestBuilder setContentContext(int context) {
        this.requestData.appData.content.context = context;
        return this;
    }
    public AdRequestBuilder setContentRating(@NonNull String contentRating) {
        this.requestData.appData.content.contentRating = contentRating;
        return this;
    }
    public AdRequestBuilder setContentUserrating(@NonNull String userrating) {
        this.requestData.appData.content.userRating = userrating;
        return this;
    }
    public AdRequestBuilder setContentQagmediarating(@NonNull int   qagmediarating) {
        this.requestData.appData.content.qagMediaRating = qagmediarating;
        return this;
    }

    public AdRequestBuilder setContentKeywords(@NonNull String keywords) {
        this.requestData.appData.content.keywords = keywords;
        return this;
    }

    public AdRequestBuilder setContentLivestream(int livestream) {
        this.requestData.appData.content.livestream = livestream;
        return this;
    }

    public AdRequestBuilder setContentSourcerelationship(int sourcerelationship) {
        this.requestData.appData.content.sourceRelationship = sourcerelationship;
        return this;
    }
    public AdRequestBuilder setContentLen(int len) {
        this.requestData.appData.content.length = len;
        return this;
    }

    public AdRequestBuilder setContentLanguage(@NonNull String language) {
        this.requestData.appData.content.language = language;
        return this;
    }

    public AdRequestBuilder setContentEmbeddable(int embeddable) {
        this.requestData.appData.content.embeddable = embeddable;
        return this;
    }

    public AdRequestBuilder setContentData(@NonNull ArrayList<AppContentData.Data> data) {
        this.requestData.appData.content.dataItems = data;
        return this;
    }

    /**
     * Set ad's bid floor price
     * @param bidFloor floor price
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setBidFloor(double bidFloor){
        // Only the first impression is written. AdRequestData always holds exactly one impression
        // and body() sends only that one.
        this.requestData.imps.get(0).bidFloor = bidFloor;
        return this;
    }

    /**
     *  ID of the placement in the publisher app.
     *
     * @param tagId id of the placement in the publisher app.
     * @return AdRequestBuilder
     */
    public AdRequestBuilder setTagId(String tagId) {
        // Also written to imps[0], the sole impression.
        this.requestData.imps.get(0).tagId = tagId;
        return this;
    }

    /**
     * Indicates whether a response must only contain ads compliant
     *
     * @param isSubjectCompliant compliance state of the request
     * @return AdRequestBuilder object
     * @see CompliantState
     */
    public AdRequestBuilder setChildCompliant(CompliantState isSubjectCompliant){
        // Stores the enum's numeric value as regs.coppa. A null state throws NullPointerException
        // here.
        this.requestData.regs.coppa = isSubjectCompliant.getValue();
        return this;
    }

    /**
     * Publisher's user ID in its system.
     *
     * @param userId user ID in its system.
     *
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setUserId(@NonNull String userId){
        this.requestData.user.userId = userId;
        return this;
    }

    public AdRequestBuilder setBuyerUId(@NonNull String buyerUId){
        this.requestData.user.buyerUid = buyerUId;
        return this;
    }

    /**
     * Used to specify the user’s year of birth as a 4-digit integer.
     *
     * @param yob year of birth as 4-digit integer
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setYob(int yob){
        // Stored as given; the 4-digit form is not checked here.
        this.requestData.user.yob = yob;
        return this;
    }

    /**
     * Sets the user's gender.
     *
     * @param gender user's gender
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setGender(Gender gender){
        this.requestData.user.gender = gender;
        return this;
    }

    /**
     *Comma separated list of search keywords.
     *
     * @param keywordsStr keywords separated by comma
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setKeywords(@NonNull String keywordsStr){
        this.requestData.user.keywords = keywordsStr;
        return this;
    }


    /**
     * Blocked advertiser categories.
     *
     * @param bcat blocked advertiser categories
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setBcat(@NonNull ArrayList<String> bcat){
        // An empty list is left out of the body, the same as never setting it. The same holds for
        // badv and bapp.
        this.requestData.bcat = bcat;
        return this;
    }

    /**
     * Blocked advertisers by their domains
     * @param badv blocked advertisers by their domains
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setBadv(@NonNull ArrayList<String> badv){
        this.requestData.badv = badv;
        return this;
    }

    /**
     * Block list of applications the publisher wants to block based on the app bundle or identifier.
     * @param bapp blocked app bundles
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setBapp(@NonNull ArrayList<String> bapp){
        this.requestData.bapp = bapp;
        return this;
    }

    /**
     * Maximum time for the request, sent as "tmax"
     * @param tmax in milliseconds
     * @return AdRequestBuilder object
     */
    public AdRequestBuilder setTmax(int tmax){
        // 0 means unset. body() omits "tmax" when it is 0, so setTmax(0) clears an earlier value.
        this.requestData.tmax = tmax;
        return this;
    }

    /**
     * Set mediation platform
     *
     * @param mp MediationPlatform object
     */
    public AdRequestBuilder setMediationPlatform(@NonNull MediationPlatform mp){
        // Replaces the default MediationPlatform.NONE carried in ext.dio.
        this.requestData.ext.dio.mediationPlatform = mp;
        return this;
    }

}
