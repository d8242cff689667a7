/* Plain stand-in for the native rich-text renderer behind io.dcloud.uniapp.richtext.RichTextEngine: it keeps what
 * each call gives and lays the text out in fixed lines (font size / 2 per character), without HTML layout. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define F(ret, name) JNIEXPORT ret JNICALL Java_io_dcloud_uniapp_richtext_RichTextEngine_native##name
#define PKG "io/dcloud/uniapp/richtext/"
#define E ((Engine *)(intptr_t)h)
/* Indexes into the RichTextStyleConfig constructor arguments. */
enum { FAMILIES, MONO, FONT = 2, LINE, MULTIPLIER, PAD = 12, FAILED_TEXT = 18, STYLE_COUNT = 25 };

typedef struct { int start, end; } Line;
typedef struct { int start, end, image, state; jobject url; } Span; /* state: 0 waiting, 1 loaded, 2 failed */
typedef struct {
	int mode, vw, vh, tileH, slots, set, len, srcLen, nlines, nspans, selStart, selEnd, dirty, trimmed, v2, imagesPending;
	int firstChars, firstBatch, firstDraw, *map;
	float scroll, height;
	jlong generation;
	jvalue style[STYLE_COUNT];
	jchar *src, *text;
	Line *lines;
	Span *spans;
} Engine;

static const char *BREAKS[] = {"p", "div", "li", "tr", "table", "h1", "h2", "h3", "h4", "h5", "h6", 0};
static const char *TABLES[] = {"table", "tr", "td", "th", 0};
static char *fonts[64], active[256];
static int nfonts;
static pthread_mutex_t fontLock = PTHREAD_MUTEX_INITIALIZER;

static int namechar(jchar c) { return ((c | 32) >= 'a' && (c | 32) <= 'z') || (c >= '0' && c <= '9'); }

/* Whether one of names starts at s[k] as a whole word. */
static int named(const jchar *s, int k, int n, const char **names) {
	for (; *names; names++) {
		int i = 0;
		while ((*names)[i] && k + i < n && (s[k + i] | 32) == (*names)[i]) i++;
		if (!(*names)[i] && (k + i >= n || !namechar(s[k + i]))) return 1;
	}
	return 0;
}

static int is(const jchar *s, int k, int n, const char *name) { const char *names[] = {name, 0}; return named(s, k, n, names); }

static jobject global(JNIEnv *env, jobject o) { jobject g = (*env)->NewGlobalRef(env, o); (*env)->DeleteLocalRef(env, o); return g; }

static jobject make(JNIEnv *env, const char *cls, const char *sig, ...) {
	va_list ap;
	va_start(ap, sig);
	jclass c = (*env)->FindClass(env, cls);
	jobject o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), ap);
	va_end(ap);
	return o;
}

static void push(JNIEnv *env, jobject list, jobject item) {
	(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z"), item);
	(*env)->DeleteLocalRef(env, item);
}

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
	va_list ap;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), ap);
	va_end(ap);
}

/* The value of attribute name in the tag s[i..j). */
static jobject attr(JNIEnv *env, const jchar *s, int i, int j, const char *name) {
	int n = strlen(name);
	for (int k = i + 1; k + n < j; k++)
		if (!namechar(s[k - 1]) && is(s, k, j, name) && s[k + n] == '=') {
			int a = k + n + 1, b;
			jchar q = s[a] == '"' || s[a] == '\'' ? s[a++] : ' ';
			for (b = a; b < j && s[b] != q; b++);
			return (*env)->NewString(env, s + a, b - a);
		}
	return (*env)->NewStringUTF(env, "");
}

static void clear(JNIEnv *env, Engine *e) {
	for (int i = 0; i < e->nspans; i++) (*env)->DeleteGlobalRef(env, e->spans[i].url);
	free(e->src); free(e->text); free(e->map); free(e->spans);
	e->src = e->text = 0; e->map = 0; e->spans = 0;
	e->len = e->nspans = e->selStart = e->selEnd = 0;
}

static void add(Engine *e, jchar c, int at) { e->map[e->len] = at; e->text[e->len++] = c; }

/* Text of the content: in HTML, tags are dropped, white space folds, br and block ends break lines, an image is
 * one U+FFFC character; links and images become spans. Markdown stays as it is. */
static void parse(JNIEnv *env, Engine *e, jstring str, int markdown) {
	clear(env, e);
	int n = e->srcLen = (*env)->GetStringLength(env, str), link = -1;
	const jchar *s = e->src = malloc((n + 1) * sizeof(jchar));
	(*env)->GetStringRegion(env, str, 0, n, e->src);
	e->text = malloc((n + 1) * sizeof(jchar));
	e->map = malloc((n + 1) * sizeof(int));
	e->spans = malloc((n / 2 + 1) * sizeof(Span));
	for (int i = 0; i < n; i++) {
		jchar c = s[i], last = e->len ? e->text[e->len - 1] : '\n';
		if (markdown) add(e, c, i);
		else if (c == ' ' || c == '\n' || c == '\r' || c == '\t') { if (last != ' ' && last != '\n') add(e, ' ', i); }
		else if (c != '<') add(e, c, i);
		else {
			int j = i, close = i + 1 < n && s[i + 1] == '/', k = i + 1 + close;
			while (j < n && s[j] != '>') j++;
			if (is(s, k, j, "br")) add(e, '\n', i);
			else if (close && named(s, k, j, BREAKS)) { if (last != '\n') add(e, '\n', i); }
			else if (is(s, k, j, "a") && !close) { link = e->nspans; e->spans[e->nspans++] = (Span){e->len, e->len, 0, 0, global(env, attr(env, s, i, j, "href"))}; }
			else if (is(s, k, j, "a") && link >= 0) { e->spans[link].end = e->len; link = -1; }
			else if (is(s, k, j, "img")) { e->spans[e->nspans++] = (Span){e->len, e->len + 1, 1, 0, global(env, attr(env, s, i, j, "src"))}; add(e, 0xFFFC, i); }
			i = j;
		}
	}
	if (link >= 0) e->spans[link].end = e->len;
}

static float lineHeight(Engine *e) { return e->style[MULTIPLIER].z ? e->style[FONT].f * e->style[LINE].f : e->style[LINE].f; }

static float charWidth(Engine *e) { return e->style[FONT].f > 0 ? e->style[FONT].f / 2 : 1; }

static float maxScroll(Engine *e) { return e->height > e->vh ? e->height - e->vh : 0; }

/* Breaks the text into lines that fit the viewport and reports a changed height. */
static void relayout(JNIEnv *env, jobject o, Engine *e) {
	float avail = e->vw - 2 * e->style[PAD].f;
	int per = e->vw > 0 && avail >= charWidth(e) ? (int)(avail / charWidth(e)) : 1 << 30;
	e->lines = realloc(e->lines, (e->len + 1) * sizeof(Line));
	e->nlines = 0;
	for (int a = 0, b; a < e->len; a = b < e->len && e->text[b] == '\n' ? b + 1 : b) {
		for (b = a; b < e->len && e->text[b] != '\n' && b - a < per; b++);
		e->lines[e->nlines++] = (Line){a, b};
	}
	float height = e->nlines ? e->nlines * lineHeight(e) + 2 * e->style[PAD].f : 0;
	int changed = height != e->height;
	e->height = height;
	e->scroll = fmaxf(0, fminf(e->scroll, maxScroll(e)));
	e->generation++;
	e->dirty = 1;
	if (changed) call(env, o, "dispatchHeightChangedFromNative", "(F)V", height);
}

static int lineOf(Engine *e, int offset) {
	int i = 0;
	while (i + 1 < e->nlines && e->lines[i + 1].start <= offset) i++;
	return i;
}

/* The text offset at (x, y): the character hit when exact, else the nearest caret position. */
static int offsetAt(Engine *e, float x, float y, int exact) {
	float pad = e->style[PAD].f, col = (x - pad) / charWidth(e);
	int line = (int)floorf((y - pad) / lineHeight(e)), c = exact ? (int)floorf(col) : (int)lroundf(col);
	if (!e->nlines || (exact && (line < 0 || line >= e->nlines || c < 0))) return -1;
	Line l = e->lines[line < 0 ? 0 : line >= e->nlines ? e->nlines - 1 : line];
	if (exact && l.start + c >= l.end) return -1;
	return l.start + (c < 0 ? 0 : c > l.end - l.start ? l.end - l.start : c);
}

static void content(JNIEnv *env, jobject o, jlong h, jstring s, int markdown, int firstChars) {
	Engine *e = E;
	parse(env, e, s, markdown);
	e->set = 1;
	e->firstChars = firstChars;
	relayout(env, o, e);
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID v1 = (*env)->GetMethodID(env, c, "dispatchImageRequestFromNative", "(Ljava/lang/String;)L" PKG "RichTextImageRequestResult;");
	jmethodID v2 = (*env)->GetMethodID(env, c, "dispatchImageRequestV2FromNative", "(Ljava/lang/String;I)L" PKG "RichTextImageRequestResult;");
	for (int i = 0; i < e->nspans; i++) {
		Span *sp = &e->spans[i];
		if (!sp->image) continue;
		float top = e->style[PAD].f + lineOf(e, sp->start) * lineHeight(e);
		int visible = top < e->scroll + e->vh && top + lineHeight(e) > e->scroll;
		jobject r = e->v2 ? (*env)->CallObjectMethod(env, o, v2, sp->url, visible) : (*env)->CallObjectMethod(env, o, v1, sp->url);
		if ((*env)->ExceptionCheck(env)) return;
		sp->state = r && (*env)->CallBooleanMethod(env, r, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, r), "getAccepted", "()Z")) ? 0 : 2;
	}
}

static void image(JNIEnv *env, jlong h, jstring url, int loaded) {
	Engine *e = E;
	jmethodID equals = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "equals", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < e->nspans; i++)
		if (e->spans[i].image && (*env)->CallBooleanMethod(env, e->spans[i].url, equals, url)) e->spans[i].state = loaded ? 1 : 2;
	e->imagesPending = 1;
}

/* How many tiles of tileH dp cover the viewport at scroll, within the drawn height. */
static int tileCount(Engine *e, float scroll) {
	if (e->tileH <= 0) return 0;
	int first = (int)(scroll / e->tileH), last = (int)ceilf(fminf(fmaxf(e->height, e->vh), scroll + e->vh) / e->tileH);
	return last > first ? last - first : 0;
}

static jobject tiles(JNIEnv *env, Engine *e, float scroll) {
	jobject list = make(env, "java/util/ArrayList", "()V");
	float total = fmaxf(e->height, e->vh);
	for (int n = tileCount(e, scroll), i = n ? (int)(scroll / e->tileH) : 0; n-- > 0; i++)
		push(env, list, make(env, PKG "RichTextTileSnapshot", "(IFFZ)V", i, (float)i * e->tileH, fminf(e->tileH, total - i * e->tileH), e->dirty));
	return list;
}

static jstring selection(JNIEnv *env, Engine *e, int *image) {
	jchar *buf = malloc((e->selEnd - e->selStart + 1) * sizeof(jchar));
	int n = 0;
	for (int i = e->selStart; i < e->selEnd; i++)
		if (e->text[i] == 0xFFFC) *image = 1; else buf[n++] = e->text[i];
	jstring r = (*env)->NewString(env, buf, n);
	free(buf);
	return r;
}

static void setStyleRef(JNIEnv *env, Engine *e, int i, jobject value) {
	if (e->style[i].l) (*env)->DeleteGlobalRef(env, e->style[i].l);
	e->style[i].l = value ? (*env)->NewGlobalRef(env, value) : 0;
}

F(jlong, Create)(JNIEnv *env, jobject o, jint mode, jint w, jint hgt, jfloat dpr, jint tileH, jint buffers, jint slots, jboolean split, jboolean direct) {
	Engine *e = calloc(1, sizeof(Engine));
	e->mode = mode; e->vw = w; e->vh = hgt; e->tileH = tileH; e->slots = slots;
	e->style[FONT].f = 16; e->style[LINE].f = 1.5f; e->style[MULTIPLIER].z = 1;
	return (jlong)(intptr_t)e;
}

F(void, Destroy)(JNIEnv *env, jobject o, jlong h) {
	clear(env, E);
	setStyleRef(env, E, FAMILIES, 0); setStyleRef(env, E, MONO, 0); setStyleRef(env, E, FAILED_TEXT, 0);
	free(E->lines);
	free(E);
}

F(void, SetHtmlContent)(JNIEnv *env, jobject o, jlong h, jstring s) { content(env, o, h, s, 0, 0); }
F(void, SetHtmlContentFirstScreenPriority)(JNIEnv *env, jobject o, jlong h, jstring s, jint n) { content(env, o, h, s, 0, n); }
F(void, SetMarkdownContent)(JNIEnv *env, jobject o, jlong h, jstring s) { content(env, o, h, s, 1, 0); }
F(void, SetMarkdownContentFirstScreenPriority)(JNIEnv *env, jobject o, jlong h, jstring s, jint n) { content(env, o, h, s, 1, n); }

F(void, SetStyleConfig)(JNIEnv *env, jobject o, jlong h, jobjectArray families, jobjectArray mono, jfloat font, jfloat line,
		jboolean multiplier, jboolean override, jboolean business, jlong text, jlong bg, jlong link, jlong code, jlong pre,
		jfloat pad, jfloat paragraph, jfloat indent, jfloat codeRatio, jfloat prePad, jfloat preRadius, jstring failed,
		jfloat altRatio, jboolean placeholder, jlong selection, jboolean follow, jboolean dark, jboolean algorithmic) {
	jvalue *s = E->style;
	setStyleRef(env, E, FAMILIES, families); setStyleRef(env, E, MONO, mono); setStyleRef(env, E, FAILED_TEXT, failed);
	s[2].f = font; s[3].f = line; s[4].z = multiplier; s[5].z = override; s[6].z = business; s[7].j = text; s[8].j = bg;
	s[9].j = link; s[10].j = code; s[11].j = pre; s[12].f = pad; s[13].f = paragraph; s[14].f = indent; s[15].f = codeRatio;
	s[16].f = prePad; s[17].f = preRadius; s[19].f = altRatio; s[20].z = placeholder; s[21].j = selection; s[22].z = follow;
	s[23].z = dark; s[24].z = algorithmic;
	relayout(env, o, E);
}

F(jobject, GetStyleConfig)(JNIEnv *env, jobject o, jlong h) {
	jclass c = (*env)->FindClass(env, PKG "RichTextStyleConfig");
	if (!E->style[FAMILIES].l) return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	return (*env)->NewObjectA(env, c, (*env)->GetMethodID(env, c, "<init>",
		"([Ljava/lang/String;[Ljava/lang/String;FFZZZJJJJJFFFFFFLjava/lang/String;FZJZZZ)V"), E->style);
}

F(void, SetViewportSize)(JNIEnv *env, jobject o, jlong h, jint w, jint hgt) { E->vw = w; E->vh = hgt; relayout(env, o, E); }

F(jlong, SetViewportSizeForView)(JNIEnv *env, jobject o, jlong h, jint w, jint hgt, jint physical) {
	Java_io_dcloud_uniapp_richtext_RichTextEngine_nativeSetViewportSize(env, o, h, w, hgt);
	return E->generation;
}

F(jlong, ConfigureRaster)(JNIEnv *env, jobject o, jlong h, jint physical, jfloat x, jfloat y) { E->dirty = 1; return E->generation; }

/* Callbacks always go to the engine object that makes the call. */
F(void, RebindPlatformCallbacks)(JNIEnv *env, jobject o, jlong h) {}

F(jint, SetScrollY)(JNIEnv *env, jobject o, jlong h, jfloat y) { E->scroll = fmaxf(0, fminf(y, maxScroll(E))); return (jint)E->scroll; }
F(jfloat, GetScrollY)(JNIEnv *env, jobject o, jlong h) { return E->scroll; }

F(jobject, GetTileSnapshots)(JNIEnv *env, jobject o, jlong h) { jobject r = tiles(env, E, E->scroll); E->dirty = 0; return r; }
F(jobject, GetTileSnapshotsForScrollY)(JNIEnv *env, jobject o, jlong h, jfloat y) { return tiles(env, E, y); }
F(jint, GetSlotCount)(JNIEnv *env, jobject o, jlong h) { return E->slots; }
F(void, MarkAllTilesDirty)(JNIEnv *env, jobject o, jlong h) { E->dirty = 1; }
F(jboolean, TrimRenderResources)(JNIEnv *env, jobject o, jlong h) { int was = E->trimmed; E->trimmed = 1; return !was; }
F(jboolean, RestoreRenderResources)(JNIEnv *env, jobject o, jlong h) { int was = E->trimmed; E->trimmed = 0; E->dirty |= was; return was; }

F(jobject, GetTilePoolStats)(JNIEnv *env, jobject o, jlong h) {
	int n = tileCount(E, E->scroll);
	return make(env, PKG "RichTextTilePoolStats", "(IIZ)V", E->slots, n < E->slots ? n : E->slots, E->trimmed);
}

F(jboolean, HandleClick)(JNIEnv *env, jobject o, jlong h, jfloat x, jfloat y) {
	int at = offsetAt(E, x, y, 1);
	for (int i = E->nspans - 1; at >= 0 && i >= 0; i--) {
		Span *s = &E->spans[i];
		if (at < s->start || at >= s->end) continue;
		call(env, o, s->image ? "dispatchImageClickedFromNative" : "dispatchLinkClickedFromNative", "(Ljava/lang/String;)V", s->url);
		return 1;
	}
	return 0;
}

F(jboolean, StartSelection)(JNIEnv *env, jobject o, jlong h, jfloat x, jfloat y) {
	int at = offsetAt(E, x, y, 1);
	E->selStart = at < 0 ? 0 : at;
	E->selEnd = at < 0 ? 0 : at + 1;
	return at >= 0;
}

F(jobject, UpdateSelection)(JNIEnv *env, jobject o, jlong h, jfloat x, jfloat y, jint handle) {
	int at = offsetAt(E, x, y, 0), start = E->selStart, end = E->selEnd;
	if (at >= 0) *(handle == 0 ? &E->selStart : &E->selEnd) = at;
	if (E->selStart > E->selEnd) { int t = E->selStart; E->selStart = E->selEnd; E->selEnd = t; }
	return make(env, PKG "RichTextSelectionUpdateResult", "(ZII)V", start != E->selStart || end != E->selEnd, E->selStart, E->selEnd);
}

F(void, ClearSelection)(JNIEnv *env, jobject o, jlong h) { E->selStart = E->selEnd = 0; }
F(jboolean, HasSelection)(JNIEnv *env, jobject o, jlong h) { return E->selEnd > E->selStart; }
F(jstring, GetSelectedText)(JNIEnv *env, jobject o, jlong h) { int image = 0; return selection(env, E, &image); }

/* The HTML fragment is the source from the first to the last selected character (a tag-made one with its tag). */
F(jobject, GetSelectionCopyContent)(JNIEnv *env, jobject o, jlong h) {
	Engine *e = E;
	int image = 0, table = 0, a = 0, b = 0;
	jstring text = selection(env, e, &image);
	if (e->selEnd > e->selStart) {
		a = e->map[e->selStart];
		b = e->map[e->selEnd - 1];
		if (e->src[b] == '<') while (b + 1 < e->srcLen && e->src[b] != '>') b++;
		b++;
	}
	for (int i = a; i < b; i++) table |= e->src[i] == '<' && i + 1 < b && named(e->src, i + 1 + (e->src[i + 1] == '/'), b, TABLES);
	return make(env, PKG "RichTextSelectionCopyContent", "(Ljava/lang/String;Ljava/lang/String;ZZ)V", text,
		(*env)->NewString(env, e->src + a, b - a), table, image);
}

F(jobject, GetSelectionRects)(JNIEnv *env, jobject o, jlong h) {
	Engine *e = E;
	jobject list = make(env, "java/util/ArrayList", "()V");
	float pad = e->style[PAD].f, lh = lineHeight(e), cw = charWidth(e);
	for (int i = 0; i < e->nlines; i++) {
		int a = e->selStart > e->lines[i].start ? e->selStart : e->lines[i].start, b = e->selEnd < e->lines[i].end ? e->selEnd : e->lines[i].end;
		if (a < b) push(env, list, make(env, PKG "RichTextSelectionRect", "(FFFF)V", pad + (a - e->lines[i].start) * cw, pad + i * lh,
			pad + (b - e->lines[i].start) * cw, pad + (i + 1) * lh));
	}
	return list;
}

F(jboolean, SelectAll)(JNIEnv *env, jobject o, jlong h) { E->selStart = 0; E->selEnd = E->len; return E->len > 0; }
F(void, SetImageRequestV2Enabled)(JNIEnv *env, jobject o, jlong h, jboolean on) { E->v2 = on; }
F(void, OnImageDataReady)(JNIEnv *env, jobject o, jlong h, jstring url, jbyteArray data) { image(env, h, url, (*env)->GetArrayLength(env, data) > 0); }
F(void, OnImageHandleReady)(JNIEnv *env, jobject o, jlong h, jstring url, jint type, jlong handle, jint w, jint hgt) { image(env, h, url, handle && w > 0 && hgt > 0); }
F(void, OnImageBitmapReady)(JNIEnv *env, jobject o, jlong h, jstring url, jobject bitmap) { image(env, h, url, bitmap != 0); }
F(void, OnImageFailed)(JNIEnv *env, jobject o, jlong h, jstring url, jstring error) { image(env, h, url, 0); }
F(void, FlushPendingImageUpdates)(JNIEnv *env, jobject o, jlong h) { E->dirty |= E->imagesPending; E->imagesPending = 0; }
F(jfloat, ContentHeight)(JNIEnv *env, jobject o, jlong h) { return E->height; }
F(jfloat, TotalHeight)(JNIEnv *env, jobject o, jlong h) { return fmaxf(E->height, E->vh); }

F(jstring, DumpLayoutSummary)(JNIEnv *env, jobject o, jlong h) {
	int count[3] = {0};
	for (int i = 0; i < E->nspans; i++) if (E->spans[i].image) count[E->spans[i].state]++;
	char buf[160];
	snprintf(buf, sizeof buf, "lines=%d height=%.1f viewport=%dx%d images: waiting=%d loaded=%d failed=%d",
		E->nlines, E->height, E->vw, E->vh, count[0], count[1], count[2]);
	return (*env)->NewStringUTF(env, buf);
}

F(jint, ViewportWidth)(JNIEnv *env, jobject o, jlong h) { return E->vw; }
F(jint, ViewportHeight)(JNIEnv *env, jobject o, jlong h) { return E->vh; }
F(jboolean, IsInitialized)(JNIEnv *env, jobject o, jlong h) { return E->set; }
F(jint, RenderMode)(JNIEnv *env, jobject o, jlong h) { return E->mode; }
F(jfloat, MaxScrollY)(JNIEnv *env, jobject o, jlong h) { return maxScroll(E); }

/* Layout here always runs synchronously. */
F(void, SetAsyncLayoutEnabled)(JNIEnv *env, jobject o, jlong h, jboolean on) {}
F(jboolean, IsLayoutPending)(JNIEnv *env, jobject o, jlong h) { return 0; }
F(jboolean, WaitForLayout)(JNIEnv *env, jobject o, jlong h, jint timeout) { return 1; }

F(void, SetProgressiveLayoutEnabled)(JNIEnv *env, jobject o, jlong h, jboolean on, jint first) { E->firstBatch = on ? first : 0; }
F(jobject, GetFirstScreenMetrics)(JNIEnv *env, jobject o, jlong h) {
	return make(env, PKG "RichTextFirstScreenMetrics", "(IIZ)V", E->firstChars, E->firstBatch, E->firstDraw);
}
F(void, NotifyFirstDrawComplete)(JNIEnv *env, jobject o, jlong h) { E->firstDraw = 1; }
F(void, LogFirstScreenStats)(JNIEnv *env, jobject o, jlong h) {
	fprintf(stderr, "richtext first screen: chars=%d batch=%d drawn=%d\n", E->firstChars, E->firstBatch, E->firstDraw);
}

/* The font registry is process-wide and outlives every engine. */
static int findFont(const char *name) {
	for (int i = 0; i < nfonts; i++) if (!strcmp(fonts[i], name)) return i;
	return -1;
}

static jboolean addFont(JNIEnv *env, jstring family, int ok) {
	const char *name = (*env)->GetStringUTFChars(env, family, 0);
	pthread_mutex_lock(&fontLock);
	if (ok && findFont(name) < 0 && nfonts < 64) fonts[nfonts++] = strdup(name);
	jboolean r = ok && findFont(name) >= 0;
	pthread_mutex_unlock(&fontLock);
	(*env)->ReleaseStringUTFChars(env, family, name);
	return r;
}

F(jboolean, RegisterFont)(JNIEnv *env, jobject o, jlong h, jstring family, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, 0);
	int readable = access(p, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return addFont(env, family, readable);
}

F(jboolean, RegisterFontBuffer)(JNIEnv *env, jobject o, jlong h, jstring family, jbyteArray data) {
	return addFont(env, family, (*env)->GetArrayLength(env, data) > 0);
}

F(jboolean, UnregisterFont)(JNIEnv *env, jobject o, jstring family) {
	const char *name = (*env)->GetStringUTFChars(env, family, 0);
	pthread_mutex_lock(&fontLock);
	int i = findFont(name);
	if (i >= 0) {
		if (!strcmp(active, name)) active[0] = 0;
		free(fonts[i]);
		fonts[i] = fonts[--nfonts];
	}
	pthread_mutex_unlock(&fontLock);
	(*env)->ReleaseStringUTFChars(env, family, name);
	return i >= 0;
}

F(jboolean, SetActiveFont)(JNIEnv *env, jobject o, jstring family) {
	const char *name = (*env)->GetStringUTFChars(env, family, 0);
	pthread_mutex_lock(&fontLock);
	int i = findFont(name);
	if (i >= 0) snprintf(active, sizeof active, "%s", name);
	pthread_mutex_unlock(&fontLock);
	(*env)->ReleaseStringUTFChars(env, family, name);
	return i >= 0;
}

F(jstring, GetActiveFont)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&fontLock);
	jstring r = (*env)->NewStringUTF(env, active);
	pthread_mutex_unlock(&fontLock);
	return r;
}

F(jobjectArray, GetRegisteredFonts)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&fontLock);
	jobjectArray r = (*env)->NewObjectArray(env, nfonts, (*env)->FindClass(env, "java/lang/String"), 0);
	for (int i = 0; i < nfonts; i++) (*env)->SetObjectArrayElement(env, r, i, (*env)->NewStringUTF(env, fonts[i]));
	pthread_mutex_unlock(&fontLock);
	return r;
}

F(jboolean, IsFontRegistered)(JNIEnv *env, jobject o, jstring family) {
	const char *name = (*env)->GetStringUTFChars(env, family, 0);
	pthread_mutex_lock(&fontLock);
	int i = findFont(name);
	pthread_mutex_unlock(&fontLock);
	(*env)->ReleaseStringUTFChars(env, family, name);
	return i >= 0;
}

F(void, ClearAllFonts)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&fontLock);
	while (nfonts) free(fonts[--nfonts]);
	active[0] = 0;
	pthread_mutex_unlock(&fontLock);
}

/* A streaming append: the new HTML extends the previous one. */
F(jobject, AnalyzeHtmlUpdate)(JNIEnv *env, jclass c, jstring previous, jstring html) {
	int n = (*env)->GetStringLength(env, previous), m = (*env)->GetStringLength(env, html), same = n > 0 && m >= n;
	const jchar *a = (*env)->GetStringChars(env, previous, 0), *b = (*env)->GetStringChars(env, html, 0);
	same = same && !memcmp(a, b, n * sizeof(jchar));
	(*env)->ReleaseStringChars(env, previous, a);
	(*env)->ReleaseStringChars(env, html, b);
	return make(env, PKG "RichTextHtmlUpdateInfo", "(Z)V", same);
}
