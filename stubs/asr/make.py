#!/usr/bin/env python3
"""Stand-in for the real listening model (a NeMo FastConformer CTC export) and its files.

No package serves a Quran speech model, so this script writes, with the standard library only, a
small model with the real one's contract and the audio it understands:
  - model/fb.bin     80x257 float32 LE mel filterbank read by core/Mel (16 kHz, n_fft 512, 80
                     mels, slaney scale and norm, as librosa's default that NeMo uses);
  - model/vocab.txt  one SentencePiece-style token a line ('▁' starts a word; blank = vocab size):
                     the words of al-Fatiha and surahs 112-114, the isti'adha, and a few near-miss
                     and wrong words;
  - model/asr.onnx   ONNX (opset 13) with inputs audio_signal float [1,80,T] and length int64 [1]
                     (declared, unused) and output 0 float [1,ceil(T/8),V+1] log-probs;
  - test audio       16 kHz mono 16-bit WAV that the stand-in decodes back into its words;
  - a data pack zip  model/asr.onnx + audio/a/001001..001007.mp3 + audio/w/001_001_*.mp3, and a
                     wrong one without the model.

How the stand-in hears: 14 tone frequencies (harmonics of 100 Hz), each read in its own mel channel;
every token owns a pair of them. A word is a short burst with all 14 tones on, then its pair alone;
silence is a faint hum of all 14 at a low level. Mel normalizes each channel over the buffer, so the
burst makes sure every channel moves in any buffer holding a word. The graph averages 8 frames
(80 ms), squashes each channel to on/off (Sigmoid), and scores each token as its two channels on
minus a share of the others on (MatMul + Add); the blank has a fixed score, so silence and the
all-on burst decode as blank, then LogSoftmax.

Timing: a word is 0.56 s (burst 80 ms, pair 320 ms = 4 output frames, 160 ms hum); breaths are
0.8 s apart (Listener ends a breath after 420 ms below its gate); 1 s of hum leads and trails.
Limits: at most 91 tokens (pairs of 14 tones); a buffer that begins inside a word's pair, after its
burst, may hear a wrong extra word (Listener's buffers begin at its pre-roll, or 200 ms before a
word when a live result trims them, so they hold the burst).

Usage:
  make.py assets DIR           DIR/model/fb.bin and DIR/model/vocab.txt (the app's assets)
  make.py model FILE           the stand-in asr.onnx
  make.py audio FILE TEXT      WAV of TEXT (vocabulary words by spaces, breaths by '|')
  make.py pack FILE            data-pack zip for DataPack.import
  make.py all DIR              all of the above for tests, into DIR (see write_all)
The .txt beside a WAV (same name) has a line "start<TAB>end<TAB>word" per word (sample indices of the word's
own tone pair) and an empty line between breaths.
"""
import io
import itertools
import math
import os
import struct
import sys
import zipfile

SR = 16000

# ---------------------------------------------------------------- filterbank (core/Mel reads it)

def _hz_to_mel(f):
    # slaney: linear below 1 kHz, logarithmic above
    return f * 3 / 200 if f < 1000 else 15 + math.log(f / 1000) / (math.log(6.4) / 27)


def _mel_to_hz(m):
    return m * 200 / 3 if m < 15 else 1000 * math.exp((m - 15) * math.log(6.4) / 27)


def filterbank(n_mels=80, n_fft=512, sr=SR):
    """Rows [mel][fft bin] like librosa.filters.mel(sr, n_fft, n_mels) (fmin 0, fmax sr/2, slaney)."""
    bins = n_fft // 2 + 1
    fft_f = [sr / 2 * k / (bins - 1) for k in range(bins)]
    top = _hz_to_mel(sr / 2)
    mel_f = [_mel_to_hz(top * i / (n_mels + 1)) for i in range(n_mels + 2)]
    rows = []
    for m in range(n_mels):
        lo, c, hi = mel_f[m], mel_f[m + 1], mel_f[m + 2]
        norm = 2.0 / (hi - lo)
        rows.append([max(0.0, min((f - lo) / (c - lo), (hi - f) / (hi - c))) * norm for f in fft_f])
    return rows


def fb_bytes():
    return b"".join(struct.pack("<%df" % len(r), *r) for r in filterbank())

# ---------------------------------------------------------------- vocabulary

SURAHS = {  # plain words per ayah (the quran.json asset's simple text)
    1: ["بسم الله الرحمان الرحيم", "الحمد لله رب العالمين", "الرحمان الرحيم", "مالك يوم الدين",
        "اياك نعبد واياك نستعين", "اهدنا الصراط المستقيم",
        "صراط الذين انعمت عليهم غير المغضوب عليهم ولا الضالين"],
    112: ["قل هو الله احد", "الله الصمد", "لم يلد ولم يولد", "ولم يكن له كفوا احد"],
    113: ["قل اعوذ برب الفلق", "من شر ما خلق", "ومن شر غاسق اذا وقب", "ومن شر النفاثات في العقد",
          "ومن شر حاسد اذا حسد"],
    114: ["قل اعوذ برب الناس", "ملك الناس", "الاه الناس", "من شر الوسواس الخناس",
          "الذي يوسوس في صدور الناس", "من الجنة والناس"],
}
ISTIADHA = "اعوذ بالله من الشيطان الرجيم"
# near misses of words above (one letter off) and plainly wrong words, for mistake tests
OTHERS = "الرحمن العالمون المستقين نعبدو كتاب قمر شمس"


def words():
    seen = []
    for text in [a for s in SURAHS.values() for a in s] + [ISTIADHA, OTHERS]:
        for w in text.split():
            if w not in seen:
                seen.append(w)
    return seen


def vocab():
    """Token 0 is <unk> (never emitted); then one whole-word piece per word."""
    return ["<unk>"] + ["▁" + w for w in words()]

# ---------------------------------------------------------------- the code: tones and pairs

TONES = [300, 500, 700, 900, 1200, 1500, 1800, 2200, 2700, 3200, 3800, 4500, 5300, 6300]  # Hz
_ALL_PAIRS = list(itertools.combinations(range(len(TONES)), 2))
# token id i (>= 1) owns PAIRS[i - 1]; the stride 19 spreads the words of one ayah over the tones
PAIRS = [_ALL_PAIRS[i * 19 % len(_ALL_PAIRS)] for i in range(len(_ALL_PAIRS))]
assert len(vocab()) - 1 <= len(PAIRS)


def channels():
    """The mel channel that reads each tone: the one whose filter weighs the tone most."""
    fb = filterbank()
    return [max(range(80), key=lambda m: fb[m][round(f / 31.25)]) for f in TONES]

# ---------------------------------------------------------------- the model (ONNX protobuf by hand)

TAU = 0.3        # pooled z above this counts as on
SHARP = 12.0     # Sigmoid steepness
PENALTY = 0.15   # share of each other channel's on-ness taken from a token's score
BLANK = 1.4      # blank's score; a token scores 2 when its pair alone is on
GAIN = 8.0       # scale of the scores before LogSoftmax


def _varint(n):
    n &= (1 << 64) - 1
    out = bytearray()
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out.append(b | 0x80)
        else:
            out.append(b)
            return bytes(out)


def _key(field, wire):
    return _varint(field << 3 | wire)


def _int(field, v):
    return _key(field, 0) + _varint(v)


def _bytes(field, b):
    if isinstance(b, str):
        b = b.encode()
    return _key(field, 2) + _varint(len(b)) + b


def _float(field, v):
    return _key(field, 5) + struct.pack("<f", v)


FLOAT, INT64 = 1, 7


def _tensor(name, dims, data, elem=FLOAT):
    raw = struct.pack("<%d%s" % (len(data), "f" if elem == FLOAT else "q"), *data)
    return b"".join(_int(1, d) for d in dims) + _int(2, elem) + _bytes(8, name) + _bytes(9, raw)


def _value_info(name, elem, dims):
    shape = b"".join(_bytes(1, _int(1, d) if isinstance(d, int) else _bytes(2, d)) for d in dims)
    return _bytes(1, name) + _bytes(2, _bytes(1, _int(1, elem) + _bytes(2, shape)))


def _attr(name, v):
    if isinstance(v, list):    # INTS
        return _bytes(1, name) + b"".join(_int(8, x) for x in v) + _int(20, 7)
    if isinstance(v, float):   # FLOAT
        return _bytes(1, name) + _float(2, v) + _int(20, 1)
    return _bytes(1, name) + _int(3, v) + _int(20, 2)   # INT


def _node(op, inputs, outputs, **attrs):
    return (b"".join(_bytes(1, i) for i in inputs) + b"".join(_bytes(2, o) for o in outputs)
            + _bytes(3, outputs[0]) + _bytes(4, op) + b"".join(_bytes(5, _attr(k, v)) for k, v in attrs.items()))


def weights():
    """W [80][V+1] and bias [V+1] over the channels' on-ness (token 0 <unk> and blank read nothing)."""
    v = len(vocab())
    ch = channels()
    w = [[0.0] * (v + 1) for _ in range(80)]
    bias = [0.0] * (v + 1)
    bias[0] = -GAIN * 10
    for t in range(1, v):
        pair = PAIRS[t - 1]
        for i, m in enumerate(ch):
            w[m][t] = GAIN if i in pair else -GAIN * PENALTY
    bias[v] = GAIN * BLANK
    return w, bias


def model_bytes():
    v = len(vocab())
    w, bias = weights()
    nodes = [
        # 8 frames (80 ms) a step; the last, partial step is padded with zeros, which damps the
        # frames at the buffer's end that its cut smears over all channels
        _node("AveragePool", ["audio_signal"], ["pooled"], kernel_shape=[8], strides=[8], pads=[0, 7],
              count_include_pad=1),
        _node("Mul", ["pooled", "sharp"], ["scaled"]),
        _node("Add", ["scaled", "shift"], ["shifted"]),
        _node("Sigmoid", ["shifted"], ["on"]),
        _node("Transpose", ["on"], ["frames"], perm=[0, 2, 1]),
        _node("MatMul", ["frames", "W"], ["scores"]),
        _node("Add", ["scores", "bias"], ["logits"]),
        _node("LogSoftmax", ["logits"], ["logprobs"], axis=-1),
    ]
    inits = [
        _tensor("sharp", [], [SHARP]),
        _tensor("shift", [], [-SHARP * TAU]),
        _tensor("W", [80, v + 1], [x for row in w for x in row]),
        _tensor("bias", [v + 1], bias),
    ]
    graph = (b"".join(_bytes(1, n) for n in nodes) + _bytes(2, "tahfiz-stand-in")
             + b"".join(_bytes(5, t) for t in inits)
             + _bytes(11, _value_info("audio_signal", FLOAT, [1, 80, "T"]))
             + _bytes(11, _value_info("length", INT64, [1]))
             + _bytes(12, _value_info("logprobs", FLOAT, [1, "T8", v + 1])))
    return (_int(1, 7) + _bytes(2, "tahfiz-stubs-asr") + _bytes(7, graph)
            + _bytes(8, _bytes(1, "") + _int(2, 13)))

# ---------------------------------------------------------------- audio

HUM, BURST, ON = 0.003, 0.03, 0.08   # per-tone amplitude: silence, all-on burst, a token's pair
LEAD, BURST_S, WORD_S, GAP_S, BREATH_S, TAIL = 1.0, 0.08, 0.32, 0.16, 0.8, 1.0   # seconds
RAMP = 160   # samples (10 ms) of raised-cosine ramp at each level change


def _plan(text):
    """[(start, end, levels)] segments and [(start, end, word)] for TEXT ('|' separates breaths)."""
    ids = {w: i for i, w in enumerate(vocab())}
    n = len(TONES)
    hum = [HUM] * n
    segs, spans, at = [], [], 0

    def seg(sec, lv):
        nonlocal at
        k = round(sec * SR)
        segs.append((at, at + k, lv))
        at += k
    seg(LEAD, hum)
    for b, breath in enumerate(text.split("|")):
        if b:
            seg(BREATH_S - GAP_S, hum)
        for w in breath.split():
            if "▁" + w not in ids:
                sys.exit("not in the stand-in's vocabulary: " + w)
            pair = PAIRS[ids["▁" + w] - 1]
            seg(BURST_S, [BURST] * n)
            spans.append((at, at + round(WORD_S * SR), w))
            seg(WORD_S, [ON if i in pair else HUM for i in range(n)])
            seg(GAP_S, hum)
        spans.append(None)
    seg(TAIL - GAP_S, hum)
    return segs, spans[:-1], at


def synth(text):
    """16-bit samples of TEXT and its word spans."""
    segs, spans, total = _plan(text)
    n = len(TONES)
    # one 160-sample period per tone (100 Hz harmonics): every segment starts on a period, so a
    # steady stretch repeats one period exactly and every 10 ms mel frame of it is the same
    table = [[math.cos(2 * math.pi * (f // 100) * k / 160 + 2.4 * i) for k in range(160)]
             for i, f in enumerate(TONES)]
    def sample(amps, k):
        x = sum(amps[i] * table[i][k % 160] for i in range(n))
        return max(-32768, min(32767, round(x * 32767)))
    out = []
    prev = segs[0][2]
    for s, e, lv in segs:
        for r in range(RAMP):      # raised-cosine move from the last levels
            g = 0.5 - 0.5 * math.cos(math.pi * r / RAMP)
            out.append(sample([p + (q - p) * g for p, q in zip(prev, lv)], r))
        period = [sample(lv, k) for k in range(160)]
        out += period * ((e - s - RAMP) // 160)
        prev = lv
    return out, spans


def wav_bytes(samples):
    data = struct.pack("<%dh" % len(samples), *samples)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, SR, SR * 2, 2, 16) + b"data"
            + struct.pack("<I", len(data)) + data)


def write_audio(path, text):
    samples, spans = synth(text)
    _write(path, wav_bytes(samples))
    lines = ["" if s is None else "%d\t%d\t%s" % s for s in spans]
    _write(os.path.splitext(path)[0] + ".txt", ("\n".join(lines) + "\n").encode())

# ---------------------------------------------------------------- placeholder MP3 (frames by hand)

_T1 = {(0, 0): "1", (0, 1): "001", (1, 0): "01", (1, 1): "000"}   # Huffman table 1 (x, y)


def _mp3_frame(line):
    """One MPEG-2 Layer III frame (16 kHz mono, 32 kbps, 576 samples): MDCT line LINE alone, or
    silence for None. Its 144 bytes: header, 9 bytes of side info, then the Huffman pairs."""
    huff, pairs = "", 0
    if line is not None:
        pairs = line // 2 + 1
        for p in range(pairs):
            x, y = int(2 * p == line), int(2 * p + 1 == line)
            huff += _T1[(x, y)] + "0" * (x + y)   # a sign bit (0 = +) after each non-zero value
    side = ("0" * 9 + format(len(huff), "012b") + format(pairs, "09b")
            + format(198, "08b")                  # global gain: a line of about 0.13 full scale
            + "0" * 9 + "0"                       # scalefac_compress, long blocks
            + format(1, "05b") * 3 + format(7, "04b") + format(7, "03b") + "00")
    bits = side + huff
    bits += "0" * (-len(bits) % 8)
    data = b"\xff\xf3\x48\xc0" + bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
    return data + b"\0" * (144 - len(data))


def mp3_bytes(seconds, line):
    """A steady beep near (LINE + 0.5) * 13.9 Hz for SECONDS, between two silent frames."""
    return _mp3_frame(None) + _mp3_frame(line) * math.ceil(seconds * SR / 576) + _mp3_frame(None)


def pack_bytes(model=True):
    """Data pack: the model (left out if not MODEL), al-Fatiha's ayah audio and the word audio of 1:1 (beeps)."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        def put(name, data):
            z.writestr(zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
        if model:
            put("model/asr.onnx", model_bytes())
        for n, ayah in enumerate(SURAHS[1], 1):
            put("audio/a/001%03d.mp3" % n, mp3_bytes(0.5 * len(ayah.split()), 20 + 4 * n))
        for n, w in enumerate(SURAHS[1][0].split(), 1):
            put("audio/w/001_001_%03d.mp3" % n, mp3_bytes(0.4, 40 + 4 * n))
    return buf.getvalue()

# ---------------------------------------------------------------- files

def _write(path, data):
    d = os.path.dirname(path)
    if d:
        os.makedirs(d, exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def write_assets(d):
    _write(os.path.join(d, "model", "fb.bin"), fb_bytes())
    _write(os.path.join(d, "model", "vocab.txt"), ("\n".join(vocab()) + "\n").encode())


# test audio written by "all": name -> breaths
SAMPLES = {
    "001": SURAHS[1], "112": SURAHS[112], "113": SURAHS[113], "114": SURAHS[114],
    # the isti'adha, then 1:1 with a near miss (الرحمن) and 1:2 with a wrong word (كتاب for رب)
    "001-mistakes": [ISTIADHA, "بسم الله الرحمن الرحيم", "الحمد لله كتاب العالمين"],
    # 113:1 with a wrong word (كتاب for برب), then its correction; 113:2 without its first word, then again
    "113-fixed": ["قل اعوذ كتاب الفلق", "برب الفلق", "شر ما خلق", "من شر ما خلق"],
    # 1:5 with a near miss (نعبدو for نعبد: similarity 0.8, between the lenient and strict thresholds)
    "001-near": ["اياك نعبدو واياك نستعين"],
}


def write_all(d):
    """DIR/model/{fb.bin,vocab.txt,asr.onnx}, DIR/audio/<name>.wav + .txt for SAMPLES (an ayah a
    breath), DIR/tahfiz-test.zip and DIR/tahfiz-no-model.zip (the pack without its model)."""
    write_assets(d)
    _write(os.path.join(d, "model", "asr.onnx"), model_bytes())
    for name, breaths in SAMPLES.items():
        write_audio(os.path.join(d, "audio", name + ".wav"), "|".join(breaths))
    _write(os.path.join(d, "tahfiz-test.zip"), pack_bytes())
    _write(os.path.join(d, "tahfiz-no-model.zip"), pack_bytes(model=False))


def main(argv):
    if len(argv) == 3 and argv[1] == "assets":
        write_assets(argv[2])
    elif len(argv) == 3 and argv[1] == "model":
        _write(argv[2], model_bytes())
    elif len(argv) == 4 and argv[1] == "audio":
        write_audio(argv[2], argv[3])
    elif len(argv) == 3 and argv[1] == "pack":
        _write(argv[2], pack_bytes())
    elif len(argv) == 3 and argv[1] == "all":
        write_all(argv[2])
    else:
        sys.exit(__doc__)


if __name__ == "__main__":
    main(sys.argv)
