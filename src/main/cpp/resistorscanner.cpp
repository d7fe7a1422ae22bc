// Native side of Scanner/ResistorScannerWrapper: finds resistors with a Haar cascade, reads their
// colour bands and computes their values. It reads and writes the wrapper's ResDetectData through
// JNI.
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <string>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include "com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper.h"

namespace {

// eColors values
enum { BLACK, BROWN, RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE, GREY, WHITE, SILVER, GOLD, OTHER };
// eColTend values that are not a hue border or a black or white border
enum { BROWN_RED = 6, BROWN_ORANGE = 7, GREY_TEND = 8, BLACK_TEND = 9, WHITE_TEND = 15 };
// resScanTask values
enum { TASK_ALL = 1, TASK_FIND_RES = 2, TASK_FIND_RINGS = 3, TASK_FIND_RESISTANCE = 4 };

// Hue sectors in eColTend order: eColTend i is the border between sector i and sector i + 1.
const int SECTOR_COLORS[6] = {RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE};
const float HUE_BORDERS[6] = {15, 45, 90, 180, 255, 315};

struct Settings {
    int newSizeWidth = 320;
    float scaleFactor = 1.1f;
    int cascadeSizeW = 24;
    int cascadeSizeH = 24;
    int cascadeMinNeighbors = 2;
    float cropResMinBgPc = 80;
    int cropResMaxDistToBg = 40;
};

Settings settings;
cv::CascadeClassifier cascade;

struct DetectData {
    int margin, sensitivity, horCropSensitivity, ringCnt, ringsPerRes, resCnt;
    jint *pos, *rings, *tend;
    jfloat *resistances;
};

// Largest difference over the three channels.
float colorDist(const cv::Vec3f &a, const cv::Vec3f &b) {
    return std::max({std::abs(a[0] - b[0]), std::abs(a[1] - b[1]), std::abs(a[2] - b[2])});
}

// Mean colour of the outermost rows and columns.
cv::Scalar borderColor(const cv::Mat &m) {
    cv::Scalar sum = cv::sum(m.row(0)) + cv::sum(m.row(m.rows - 1)) + cv::sum(m.col(0)) + cv::sum(m.col(m.cols - 1));
    return sum / (2.0 * (m.rows + m.cols));
}

// Trims background lines: a line is background when at least cropResMinBgPc percent of its pixels
// lie within cropResMaxDistToBg of the border colour. The rows kept are those around the row
// `middle` (the hit's centre) up to the first background row on each side, so that a resistor
// above or below is left out. The columns are trimmed from both sides, and where the body goes on
// beyond the hit, they follow it up to the background. In the columns, a lead (thinner than half
// the rows kept) counts as background and a band that looks like it (narrower than that) does
// not. This runs twice: a hit on a lead keeps the lead's rows at first and follows it into the
// body, whose rows and columns the second pass finds.
cv::Rect cropResistor(const cv::Mat &img, const cv::Rect &r, int middle) {
    cv::Scalar bg = borderColor(img(r));
    cv::Scalar dist = cv::Scalar::all(settings.cropResMaxDistToBg);
    cv::Mat mask;
    cv::inRange(img.rowRange(r.y, r.y + r.height), bg - dist, bg + dist, mask);
    cv::Mat inRect = mask.colRange(r.x, r.x + r.width);
    auto isBackground = [](const cv::Mat &line) {
        return cv::countNonZero(line) * 100.0 >= line.total() * settings.cropResMinBgPc;
    };
    int top = middle - r.y, bottom = top, left = r.x, right = r.x + r.width;
    if (isBackground(inRect.row(top))) return cv::Rect();
    for (int pass = 0; pass < 2 && left < right; pass++) {
        inRect = mask.colRange(left, right);
        top = bottom = middle - r.y;
        while (top > 0 && !isBackground(inRect.row(top - 1))) top--;
        while (bottom < r.height && !isBackground(inRect.row(bottom))) bottom++;
        cv::Mat rows, half = cv::Mat::ones((bottom - top) / 2 + 1, 1, CV_8U);
        cv::morphologyEx(mask.rowRange(top, bottom), rows, cv::MORPH_OPEN, half.t());
        cv::morphologyEx(rows, rows, cv::MORPH_CLOSE, half);
        while (left < right && isBackground(rows.col(left))) left++;
        while (right > left && isBackground(rows.col(right - 1))) right--;
        while (left > 0 && !isBackground(rows.col(left - 1))) left--;
        while (right < img.cols && !isBackground(rows.col(right))) right++;
    }
    return cv::Rect(left, r.y + top, right - left, bottom - top);
}

// Cascade hits on the image resized to newSizeWidth, scaled back, widened by the margin (percent
// of their size) and cropped to the resistor. The hits with the most neighbours come first, and
// later ones that overlap them are dropped.
std::vector<cv::Rect> findResistors(const cv::Mat &img, int marginPc) {
    std::vector<cv::Rect> found;
    if (cascade.empty()) return found;
    double scale = settings.newSizeWidth > 0 ? (double) settings.newSizeWidth / img.cols : 1.0;
    cv::Mat gray, small;
    cv::cvtColor(img, gray, cv::COLOR_BGR2GRAY);
    cv::resize(gray, small, cv::Size(), scale, scale, cv::INTER_AREA);
    std::vector<cv::Rect> hits;
    std::vector<int> neighbors;
    cascade.detectMultiScale(small, hits, neighbors, settings.scaleFactor, settings.cascadeMinNeighbors, 0,
                             cv::Size(settings.cascadeSizeW, settings.cascadeSizeH));
    std::vector<int> order(hits.size());
    for (size_t i = 0; i < order.size(); i++) order[i] = i;
    std::sort(order.begin(), order.end(), [&neighbors](int a, int b) { return neighbors[a] > neighbors[b]; });
    for (int index : order) {
        const cv::Rect &hit = hits[index];
        cv::Rect scaled(hit.x / scale, hit.y / scale, hit.width / scale, hit.height / scale);
        int mx = scaled.width * marginPc / 100, my = scaled.height * marginPc / 100;
        cv::Rect r = cv::Rect(scaled.x - mx, scaled.y - my, scaled.width + 2 * mx, scaled.height + 2 * my) & cv::Rect(0, 0, img.cols, img.rows);
        r = cropResistor(img, r, scaled.y + scaled.height / 2);
        bool overlaps = std::any_of(found.begin(), found.end(), [&r](const cv::Rect &f) { return (f & r).area() > 0; });
        if (r.area() > 0 && !overlaps) found.push_back(r);
    }
    std::sort(found.begin(), found.end(), [](const cv::Rect &a, const cv::Rect &b) { return a.x < b.x; });
    return found;
}

// eColors value of a band's mean colour, from its hue, saturation and brightness. A positive
// colour tendency moves the border between its two colours towards the second one (GREY: the
// saturation under which a colour is grey, silver, white or black).
int classify(const cv::Vec3f &bgr, const jint *tend) {
    float b = bgr[0], g = bgr[1], r = bgr[2];
    float mx = std::max({r, g, b}), mn = std::min({r, g, b});
    float v = mx / 2.55f;
    float s = mx > 0 ? (mx - mn) * 100 / mx : 0;
    if (s < 25 + tend[GREY_TEND]) {
        if (v > 90) return WHITE;
        if (v > 70) return SILVER;
        return v < 25 ? BLACK : GREY;
    }
    float h = mx == r ? 60 * (g - b) / (mx - mn) : mx == g ? 120 + 60 * (b - r) / (mx - mn) : 240 + 60 * (r - g) / (mx - mn);
    if (h < 0) h += 360;
    int sector = 0;
    for (int i = 0; i < 6; i++) {
        if (h >= HUE_BORDERS[i] + tend[i]) sector = (i + 1) % 6;
    }
    int color = SECTOR_COLORS[sector];
    if (v < 25 + tend[BLACK_TEND + sector]) return BLACK;
    if (v > 85 && s < 25 + tend[WHITE_TEND + sector]) return WHITE;
    if (color == RED && v < 55 + tend[BROWN_RED]) return BROWN;
    if (color == ORANGE && v < 55 + tend[BROWN_ORANGE]) return BROWN;
    if (color == YELLOW && v < 90) return GOLD;
    return color;
}

// Bands along the middle rows of the body at r. r is first widened across the body, up to the
// background colour (findResHorCropSensitivity): its rows by their mean along r's columns, then
// its columns by their mean along those rows, where a lead, thinner than the body, stays near the
// background. The body colour is the most common one, and runs that differ from it by more than
// findResSensitivity are bands, unless they reach an end.
std::vector<int> readRings(const cv::Mat &img, const cv::Rect &r, const DetectData &d) {
    cv::Scalar border = borderColor(img);
    cv::Vec3f bg(border[0], border[1], border[2]);
    auto isBody = [&](const cv::Vec3f &mean) { return colorDist(mean, bg) > d.horCropSensitivity; };
    cv::Mat rowMeans, colMeans, profile;
    cv::reduce(img.colRange(r.x, r.x + r.width), rowMeans, 1, cv::REDUCE_AVG, CV_32FC3);
    int top = r.y, bottom = r.y + r.height;
    while (top > 0 && isBody(rowMeans.at<cv::Vec3f>(top - 1))) top--;
    while (bottom < img.rows && isBody(rowMeans.at<cv::Vec3f>(bottom))) bottom++;
    cv::reduce(img.rowRange(top, bottom), colMeans, 0, cv::REDUCE_AVG, CV_32FC3);
    int left = r.x, right = r.x + r.width;
    while (left > 0 && isBody(colMeans.at<cv::Vec3f>(left - 1))) left--;
    while (right < img.cols && isBody(colMeans.at<cv::Vec3f>(right))) right++;
    int y0 = top + (bottom - top) / 3, y1 = std::max(y0 + 1, top + 2 * (bottom - top) / 3);
    cv::reduce(img.rowRange(y0, y1), profile, 0, cv::REDUCE_AVG, CV_32FC3);
    const cv::Vec3f *p = profile.ptr<cv::Vec3f>();

    std::vector<int> counts(512, 0);
    auto bin = [](const cv::Vec3f &c) { return (int) c[0] / 32 * 64 + (int) c[1] / 32 * 8 + (int) c[2] / 32; };
    for (int x = left; x < right; x++) counts[bin(p[x])]++;
    int bodyBin = std::max_element(counts.begin(), counts.end()) - counts.begin();
    cv::Vec3f body(0, 0, 0);
    for (int x = left; x < right; x++) {
        if (bin(p[x]) == bodyBin) body += p[x] / counts[bodyBin];
    }

    std::vector<int> bands;
    for (int x = left; x < right;) {
        int end = x;
        while (end < right && colorDist(p[end], body) > d.sensitivity) end++;
        if (end > x && x > left && end < right) {
            // the middle half of the run, away from blended edges
            int from = x + (end - x) / 4, to = std::max(from + 1, end - (end - x) / 4);
            cv::Vec3f mean(0, 0, 0);
            for (int i = from; i < to; i++) mean += p[i] / (to - from);
            bands.push_back(classify(mean, d.tend));
        }
        x = std::max(end, x + 1);
    }
    if (!bands.empty() && (bands.front() == GOLD || bands.front() == SILVER)) {
        std::reverse(bands.begin(), bands.end());
    }
    if ((int) bands.size() > d.ringCnt) bands.resize(std::max(d.ringCnt, 0));
    return bands;
}

// Ohms from the band code: 3 or 4 rings give two digits, 5 or 6 give three, then the multiplier.
float resistance(const jint *rings, int count) {
    int n = 0;
    while (n < count && rings[n] >= BLACK && rings[n] <= GOLD) n++;
    if (n < 3) return -1;
    int digits = n >= 5 ? 3 : 2;
    double value = 0;
    for (int i = 0; i < digits; i++) {
        if (rings[i] > WHITE) return -1;
        value = value * 10 + rings[i];
    }
    int multiplier = rings[digits];
    if (multiplier == GOLD) return value * 0.1;
    if (multiplier == SILVER) return value * 0.01;
    return value * std::pow(10.0, multiplier);
}

void findRings(JNIEnv *env, jlong matAddr, jobject data, bool live) {
    const cv::Mat &img = *reinterpret_cast<cv::Mat *>(matAddr);
    jclass cls = env->GetObjectClass(data);
    auto intField = [&](const char *name) { return env->GetIntField(data, env->GetFieldID(cls, name, "I")); };
    auto array = [&](const char *name, const char *sig) { return (jarray) env->GetObjectField(data, env->GetFieldID(cls, name, sig)); };
    jintArray posArr = (jintArray) array("resPosData", "[I");
    jintArray ringArr = (jintArray) array("rings", "[I");
    jintArray tendArr = (jintArray) array("colorTendencies", "[I");
    jfloatArray resArr = (jfloatArray) array("resistances", "[F");
    DetectData d;
    d.margin = intField("findResMargin");
    d.sensitivity = intField("findResSensitivity");
    d.horCropSensitivity = intField("findResHorCropSensitivity");
    d.ringCnt = intField("ringCnt");
    int task = live ? TASK_FIND_RINGS : intField("resScanTask");
    d.resCnt = env->GetArrayLength(resArr);
    d.ringsPerRes = env->GetArrayLength(ringArr) / d.resCnt;
    d.pos = env->GetIntArrayElements(posArr, nullptr);
    d.rings = env->GetIntArrayElements(ringArr, nullptr);
    d.tend = env->GetIntArrayElements(tendArr, nullptr);
    d.resistances = env->GetFloatArrayElements(resArr, nullptr);
    try {
        if (task == TASK_ALL || task == TASK_FIND_RES) {
            std::vector<cv::Rect> found = findResistors(img, d.margin);
            for (int i = 0; i < d.resCnt; i++) {
                bool has = i < (int) found.size();
                d.pos[i * 4] = has ? found[i].x : -1;
                d.pos[i * 4 + 1] = has ? found[i].y : -1;
                d.pos[i * 4 + 2] = has ? found[i].width : -1;
                d.pos[i * 4 + 3] = has ? found[i].height : -1;
            }
        }
        for (int i = 0; i < d.resCnt && (task == TASK_ALL || task == TASK_FIND_RINGS); i++) {
            std::vector<int> bands;
            if (d.pos[i * 4] >= 0) {
                cv::Rect r(d.pos[i * 4], d.pos[i * 4 + 1], d.pos[i * 4 + 2], d.pos[i * 4 + 3]);
                r &= cv::Rect(0, 0, img.cols, img.rows);
                if (r.area() > 0) bands = readRings(img, r, d);
            }
            for (int k = 0; k < d.ringsPerRes; k++) {
                d.rings[i * d.ringsPerRes + k] = k < (int) bands.size() ? bands[k] : -1;
            }
        }
        for (int i = 0; i < d.resCnt && task != TASK_FIND_RES; i++) {
            d.resistances[i] = resistance(d.rings + i * d.ringsPerRes, d.ringsPerRes);
        }
    } catch (const cv::Exception &e) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
    }
    env->ReleaseIntArrayElements(posArr, d.pos, 0);
    env->ReleaseIntArrayElements(ringArr, d.rings, 0);
    env->ReleaseIntArrayElements(tendArr, d.tend, JNI_ABORT);
    env->ReleaseFloatArrayElements(resArr, d.resistances, 0);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper_nativeInit(JNIEnv *, jobject) {
    settings = Settings();
}

JNIEXPORT void JNICALL Java_com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper_nativeLoadCascade(JNIEnv *env, jobject, jstring path) {
    const char *chars = env->GetStringUTFChars(path, nullptr);
    std::string file(chars);
    env->ReleaseStringUTFChars(path, chars);
    cascade.load(file);
}

JNIEXPORT void JNICALL Java_com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper_nativeSetDbSettings(JNIEnv *env, jobject, jobject sett) {
    jclass cls = env->GetObjectClass(sett);
    auto intField = [&](const char *name) { return env->GetIntField(sett, env->GetFieldID(cls, name, "I")); };
    auto floatField = [&](const char *name) { return env->GetFloatField(sett, env->GetFieldID(cls, name, "F")); };
    settings.newSizeWidth = intField("newSizeWidth");
    settings.scaleFactor = floatField("scaleFactor");
    settings.cascadeSizeW = intField("cascadeSizeW");
    settings.cascadeSizeH = intField("cascadeSizeH");
    settings.cascadeMinNeighbors = intField("cascadeMinNeighbors");
    settings.cropResMinBgPc = floatField("cropResMinBgPc");
    settings.cropResMaxDistToBg = intField("cropResMaxDistToBg");
}

// Centred crop of 100 / (100 + zoom) of each side, resized back to the old size.
JNIEXPORT void JNICALL Java_com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper_nativeResize(JNIEnv *, jobject, jlong matAddr, jint zoom) {
    cv::Mat &m = *reinterpret_cast<cv::Mat *>(matAddr);
    if (zoom <= 0) return;
    int w = m.cols * 100 / (100 + zoom), h = m.rows * 100 / (100 + zoom);
    cv::Mat crop = m(cv::Rect((m.cols - w) / 2, (m.rows - h) / 2, std::max(w, 1), std::max(h, 1))).clone();
    cv::resize(crop, m, m.size());
}

JNIEXPORT void JNICALL Java_com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper_nativeContrastBrightness(JNIEnv *, jobject, jlong matAddr, jint brightness, jint contrast) {
    cv::Mat &m = *reinterpret_cast<cv::Mat *>(matAddr);
    m.convertTo(m, -1, contrast / 100.0, brightness);
}

JNIEXPORT void JNICALL Java_com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper_nativeFindRings(JNIEnv *env, jobject, jlong matAddr, jobject data) {
    findRings(env, matAddr, data, false);
}

JNIEXPORT void JNICALL Java_com_renbelia_resistorscanner_Scanner_ResistorScannerWrapper_nativeFindRingsLive(JNIEnv *env, jobject, jlong matAddr, jobject data) {
    findRings(env, matAddr, data, true);
}

}
