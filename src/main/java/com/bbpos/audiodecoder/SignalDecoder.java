/*
 * Turns a stream of 16-bit audio samples into bits. It filters each sample, reduces it to a
 * two-level signal and times the intervals between level changes. processSample runs once per
 * sample: a mode-specific front end writes the high or low value into a 64-slot ring, and edges
 * are detected 10 samples behind the newest sample. Each edge interval drives an idle, preamble
 * and data state machine whose state is held in the SignalReader. During the preamble, interval
 * widths are averaged over 48 slots and signal extremes set the quantizing band; during data,
 * intervals collect in a 20-slot ring and are matched against short and long patterns to emit bits
 * through proc1Bit. All rings share the write slot _sampleIndex and a set of lagged indices that
 * move forward only at the end of each call, and the decoded bytes come back from getDecodedData.
 */
package com.bbpos.audiodecoder;

/**
 * All decoding state lives in instance fields and changes on every processSample call, so the
 * samples of one stream must be passed in order to a single instance.
 */
final class SignalDecoder {
    /**
     * Handed to the SignalReader; LENGTH also pins the quantizing band at ±300 and stops
     * setUpperLowerThreshold from recording extremes.
     */
    enum StopReason {
        SILENCE,
        LENGTH
    }

    /**
     * Chooses the front end in processSample. NORMAL filters and applies the hysteresis band. The
     * second mode toggles the level at raw peaks of at least 7000. The third removes full-scale
     * glitches from raw samples, then filters and quantizes three samples late. DiffNew2K and
     * DiffNew4K mark signed peaks in the slope of a filtered signal and output them 30 samples
     * late.
     */
    enum DecodeMode {
        NORMAL,
        MOTOROLA,
        NexusOneWithOldSwiper,
        DiffNew2K,
        DiffNew4K
    }

    /**
     * Direction of the two-level signal between the delayed slot and the slot before it; NO_EDGE
     * when both hold the same level.
     */
    enum EdgeState {
        NO_EDGE,
        RAISING,
        FALLING
    }

    protected final static byte[] HEADER_BYTES = new byte[]{-126, -99, -116, 90};

    /**
     * _array, _arrayTotal and _average form a 48-slot running mean of preamble interval widths:
     * the width leaving the slot is subtracted before the new one is added.
     */
    private int _arrayIndex;
    private int _arrayTotal;
    private double _average;
    /**
     * Slot of _duration that receives the next data-state interval.
     */
    private int _durationPos;
    /**
     * First interval in _duration not yet turned into bits; proc1Bit moves it past every interval
     * it consumes.
     */
    private int _durationStart;
    /**
     * Hysteresis band for quantizing: values at or above the upper bound become high, values at or
     * below the lower bound become low, and values in between keep the previous level.
     */
    private int _upperQuanThreshold;
    private int _lowerQuanThreshold;
    /**
     * Write positions into _fallTempData and _riseTempData, each wrapping at 24.
     */
    private int _fallPosition;
    private int _risePosition;
    private int _sampleIndex = 0;
    private DecodeMode _decodeMethod;
    private SignalReader _signalReader;
    /**
     * Bit 1 passes raw samples through in NORMAL mode, bit 2 filters all the time, bit 4 halves
     * the adaptive band again, bit 8 pins the band at ±300, bit 16 turns off one-sample glitch
     * removal, and bit 32 picks the first filter coefficient set.
     */
    private int _flags;
    /**
     * Maxima seen before falling edges feed the upper bound; minima seen before rising edges
     * (_riseTempData) feed the lower bound.
     */
    private double[] _fallTempData;
    private double[] _riseTempData;
    /**
     * Preamble interval widths, with out-of-range widths stored as 9999.
     */
    private int[] _array;
    /**
     * Data-state intervals, in samples, waiting to be matched to bit patterns.
     */
    private int[] _duration;
    // Trails _sampleIndex by 10 samples; edges are detected at this position.
    private int _delayedSampleIndex;
    /**
     * Count of samples processed so far; all interval and spacing measurements subtract two of
     * these counts.
     */
    private long _numPoints;
    /**
     * Samples since the last counted edge; past the reader's limit the decoder drops to IDLE.
     */
    private int _numPointsWithoutEdge;
    private EdgeState _state;
    /**
     * Latest edge-to-edge interval; 99999 until a real interval exists, so early sums fall outside
     * every pulse range.
     */
    private int _numPointsSinceLastEdge;
    /**
     * _numPoints at the last edge that was counted.
     */
    private long _lastEdgePoint;
    /**
     * Direction of the last counted edge; NO_EDGE only before the first edge, since later updates
     * copy a RAISING or FALLING state.
     */
    private EdgeState _prevState;
    /**
     * Interval before the latest one, so two consecutive half periods can be checked as one full
     * period.
     */
    private int _numPointsSinceLastEdgePrev;
    /**
     * Full-period preamble edges seen since entering PREAMBLE; 48 are needed before DATA can start
     * through the average test.
     */
    private int _preambleEdgeCount;
    /**
     * Bit level handed to the reader; 2 means no level is known yet, and entering DATA sets
     * _prevBit to 1.
     */
    private byte _currBit;
    private byte _prevBit;
    /**
     * Raw samples in a 64-slot ring; _fltData holds filtered values, _filtEdgeArray the two-level
     * signal, and _deglitchedData the raw copy that the third mode edits.
     */
    private double[] _data;
    private int[] _filtEdgeArray;
    private double[] _fltData;
    private double[] _deglitchedData;
    /**
     * Slope rings for DiffNew2K and DiffNew4K: signed and absolute differences, peak markers,
     * signed peak values, and the peaks that survive for output.
     */
    private int[] _freqDiffDiffFreq;
    private int[] _freqDiffAbsDiffFreq;
    private int[] _freqDiffLowerPeakFlag;
    private int[] _freqDiffLowerPeakVal;
    private int[] _freqDiffUpperPeakVal;
    /**
     * Countdown that blocks another toggle in the peak-picking mode for 7 samples after one.
     */
    private int _flagTime;
    /**
     * _numPoints at the last toggle in the peak-picking mode, used to enforce the spacing rule.
     */
    private long _prev0xFF;
    /**
     * Lagged slot indices: index N holds the slot N+1 samples before _sampleIndex, so index0 is
     * one back and index10 is eleven back; they shift at the end of processSample.
     */
    private int _indexPreviousSampleIndex0;
    private int _indexPreviousSampleIndex1;
    private int _indexPreviousSampleIndex2;
    private int _indexPreviousSampleIndex3;
    private int _indexPreviousSampleIndex4;
    private int _indexPreviousSampleIndex5;
    private int _indexPreviousSampleIndex6;
    private int _indexPreviousSampleIndex7;
    private int _indexPreviousSampleIndex8;
    private int _indexPreviousSampleIndex9;
    private int _indexPreviousSampleIndex10;
    /**
     * Slot one before _delayedSampleIndex; comparing the two slots detects edges.
     */
    private int _freqDiffIndexPreviousSampleIndex1;
    /**
     * Samples left during which NORMAL mode keeps filtering after a preamble start, even when the
     * reader is IDLE.
     */
    private int _filterHoldCount;
    /**
     * Together with _swiperPreambleEdgeCount, lets DATA start without the 48-edge average test
     * when _decodingState is 2 and the count is positive.
     */
    private int _decodingState;
    private int _swiperPreambleEdgeCount;
    /**
     * Blocks slope-peak detection while it is above zero; it is reloaded on each peak, so peaks
     * are at least 8 samples apart (4 in DiffNew4K).
     */
    private int _freqDiffCounter;
    /**
     * Signed value and slot of the last kept slope peak, used to cancel that peak if another of
     * the same sign follows within 30 samples.
     */
    private int _freqDiffFlag;
    private int _freqDiffFlagIndex;
    /**
     * _numPoints at the last kept slope peak; _freqDiffPrevTime is the gap since it.
     */
    private long _freqDiffPrevUpperThresholdPoint;
    private long _freqDiffPrevTime;
    /**
     * Four consecutive _duration slots starting at _durationStart; _pulseLength3 is the number of
     * intervals from _durationStart up to the slot just written.
     */
    private int _fourDataStart;
    private int _fourDataEnd;
    private int _pulseLength1;
    private int _pulseLength2;
    private int _pulseLength3;

    /**
     * Creates the SignalReader and sets every ring, counter and lagged index to its starting
     * state. The lagged indices are derived from _sampleIndex 0, so index0 starts at slot 63 and
     * index10 at slot 53.
     */
    public SignalDecoder(StopReason stopReason, int readerConfig, int reserved, DecodeMode decodeMethod, ReaderSettings[] settings, int flags) {
        this._decodeMethod = decodeMethod;
        this._signalReader = new SignalReader(stopReason, readerConfig, 44100, null);
        this._flags = flags;
        this._fallTempData = new double[24];
        this._riseTempData = new double[24];
        this._array = new int[48];
        this._duration = new int[20];
        this._signalReader.reset();
        this._sampleIndex = 0;
        // Derived from the field's default of 0, giving slot 54, which is ten slots behind
        // _sampleIndex 0.
        this._delayedSampleIndex = getPrevIndexSample(this._delayedSampleIndex, 10, 64);
        this._numPoints = 0;
        this._numPointsWithoutEdge = 0;
        this._state = EdgeState.NO_EDGE;
        // Starting at 99999 keeps early interval sums out of every pulse range until two real
        // edges exist.
        this._numPointsSinceLastEdge = 99999;
        this._lastEdgePoint = 0;
        this._prevState = EdgeState.NO_EDGE;
        this._numPointsSinceLastEdgePrev = 99999;
        this._preambleEdgeCount = 0;
        // 2 is the no-level marker; proc1Bit keeps emitting 2 for toggles until DATA sets _prevBit
        // to 1.
        this._currBit = 2;
        this._prevBit = 2;
        this._data = new double[64];
        this._filtEdgeArray = new int[64];
        this._fltData = new double[64];
        this._deglitchedData = new double[64];
        this._freqDiffDiffFreq = new int[64];
        this._freqDiffAbsDiffFreq = new int[64];
        this._freqDiffLowerPeakFlag = new int[64];
        this._freqDiffLowerPeakVal = new int[64];
        this._freqDiffUpperPeakVal = new int[64];
        // Starting at 7 means the peak-picking mode ignores peaks in the first 7 samples.
        this._flagTime = 7;
        this._prev0xFF = 0;
        this.InitUpperLowerQuanThreshold(true);
        this.InitArray();
        this._indexPreviousSampleIndex0 = getPrevIndexSample(this._sampleIndex, 1, 64);
        this._indexPreviousSampleIndex1 = getPrevIndexSample(this._sampleIndex, 2, 64);
        this._indexPreviousSampleIndex2 = getPrevIndexSample(this._sampleIndex, 3, 64);
        this._indexPreviousSampleIndex3 = getPrevIndexSample(this._sampleIndex, 4, 64);
        this._indexPreviousSampleIndex4 = getPrevIndexSample(this._sampleIndex, 5, 64);
        this._indexPreviousSampleIndex5 = getPrevIndexSample(this._sampleIndex, 6, 64);
        this._indexPreviousSampleIndex6 = getPrevIndexSample(this._sampleIndex, 7, 64);
        this._indexPreviousSampleIndex7 = getPrevIndexSample(this._sampleIndex, 8, 64);
        this._indexPreviousSampleIndex8 = getPrevIndexSample(this._sampleIndex, 9, 64);
        this._indexPreviousSampleIndex9 = getPrevIndexSample(this._sampleIndex, 10, 64);
        this._indexPreviousSampleIndex10 = getPrevIndexSample(this._sampleIndex, 11, 64);
        // Slot 53, one behind the delayed slot 54.
        this._freqDiffIndexPreviousSampleIndex1 = getPrevIndexSample(this._delayedSampleIndex, 1, 64);
        this._filterHoldCount = 0;
        this._decodingState = 0;
        this._swiperPreambleEdgeCount = 0;
        // Starting at 8 suppresses slope-peak detection in the first 8 samples.
        this._freqDiffCounter = 8;
        this._freqDiffFlag = 0;
        this._freqDiffFlagIndex = 0;
        this._freqDiffPrevUpperThresholdPoint = 0;
        this._freqDiffPrevTime = 0;
        // With _durationStart 0 these become slots 0 to 3 of the duration ring.
        this._fourDataStart = this._durationStart;
        this._fourDataEnd = nextIndex(this._fourDataStart, 20);
        this._pulseLength1 = nextIndex(this._fourDataEnd, 20);
        this._pulseLength2 = nextIndex(this._pulseLength1, 20);
        this._pulseLength3 = 0;
    }

    /**
     * Restores the ±300 band and rewinds both extreme write positions to 0. With resetTempData
     * false, the old extremes stay in the arrays and are overwritten from slot 0 onward, so they
     * still count in the next average.
     */
    private void InitUpperLowerQuanThreshold(boolean resetTempData) {
        this._upperQuanThreshold = 300;
        this._lowerQuanThreshold = -300;
        this._fallPosition = 0;
        this._risePosition = 0;
        if(resetTempData) {
            this._fallTempData = new double[24];
            this._riseTempData = new double[24];
        }
    }

    /**
     * Recomputes the band as the mean of the 24 stored extremes divided by 2, or by 4 with flag 4.
     * It is called when DATA starts and whenever _fallPosition stands at 21 after an edge.
     */
    private void updateUpperLowerQuanThreshold() {
        int divisor;
        // The third mode, the LENGTH stop reason and flag 8 all keep the fixed ±300 band; in the
        // first two cases no extremes are recorded anyway.
        if((this._decodeMethod == DecodeMode.NexusOneWithOldSwiper) || this._signalReader.getStopReason() == StopReason.LENGTH || (this._flags & 8) == 8) {
            this._upperQuanThreshold = 300;
            this._lowerQuanThreshold = -300;
            return;
        }

        this._upperQuanThreshold = 0;
        this._lowerQuanThreshold = 0;
        int i;
        // Each double is truncated toward zero before it is summed.
        for(i = 0; i < 24; ++i) {
            this._upperQuanThreshold = ((int)this._fallTempData[i]) + this._upperQuanThreshold;
            this._lowerQuanThreshold = ((int)this._riseTempData[i]) + this._lowerQuanThreshold;
        }

        if((this._flags & 4) == 4) {
            divisor = 4;
        }
        else {
            divisor = 2;
        }

        // Example: 24 maxima of 4800 sum to 115200, and 115200 / 24 / 2 gives an upper bound of
        // 2400 (1200 with flag 4); minima of -4800 give -2400. Slots not written since a reset
        // count as 0.
        this._upperQuanThreshold = this._upperQuanThreshold / 24 / divisor;
        this._lowerQuanThreshold = this._lowerQuanThreshold / 24 / divisor;
    }

    private void InitArray() {
        this._array = new int[48];
        this._arrayIndex = 0;
        this._arrayTotal = 0;
        this._average = 0;
    }

    // Records the extreme filtered value of the last bit period for the threshold averages.
    private void setUpperLowerThreshold() {
        // Skipped in the third mode and for the LENGTH stop reason, where the band stays fixed.
        double extreme;
        if(this._decodeMethod != DecodeMode.NexusOneWithOldSwiper && this._signalReader.getStopReason() != StopReason.LENGTH) {
            // Before a rising edge the signal was low, so the minimum over the last bit period is
            // stored. The scan walks backwards from the delayed slot and wraps from 0 to 63; with
            // a bit period of 25, it reads 25 slots.
            if(this._state == EdgeState.RAISING) {
                int pos = this._delayedSampleIndex;
                // If the bit period is below 1, the loop does not run and this starting value is
                // stored as the extreme.
                extreme = 32767;
                int count = 0;
                while(count < ((int)this._signalReader.getBitPeriod())) {
                    if(this._fltData[pos] < extreme) {
                        extreme = this._fltData[pos];
                    }

                    if(pos - 1 < 0) {
                        pos = 63;
                    }
                    else {
                        --pos;
                    }

                    ++count;
                }

                // The ring keeps the last 24 minima; its position wraps at 24.
                this._riseTempData[this._risePosition] = extreme;
                this._risePosition = nextIndex(this._risePosition, 24);
            }
            else if(this._state == EdgeState.FALLING) {
                // Before a falling edge the signal was high, so the maximum over the same backward
                // window feeds _fallTempData.
                int pos = this._delayedSampleIndex;
                extreme = -32768;
                int count = 0;
                while(count < ((int)this._signalReader.getBitPeriod())) {
                    if(this._fltData[pos] > extreme) {
                        extreme = this._fltData[pos];
                    }

                    if(pos - 1 < 0) {
                        pos = 63;
                    }
                    else {
                        --pos;
                    }

                    ++count;
                }

                this._fallTempData[this._fallPosition] = extreme;
                this._fallPosition = nextIndex(this._fallPosition, 24);
            }
        }
    }

    /**
     * Runs one sample through the whole pipeline: front end, edge detection 10 samples late, the
     * state machine on each counted edge, the timeout, and then the advance of all indices. It
     * returns the reader's completion state, after which getDecodedData yields the result.
     */
    final boolean processSample(short sample) {
        // The raw ring is written first because every front end reads the current slot as well as
        // older ones.
        this._data[this._sampleIndex] = sample;
        if(this._decodeMethod == DecodeMode.NORMAL) {
            // With flag 2, NORMAL always filters and leaves _filterHoldCount untouched.
            if((this._flags & 2) == 2) {
                // The coefficient set is chosen in order of priority: flag 32 first, then a reader
                // frequency below 6000, then the remaining set.
                if((this._flags & 32) == 32) {
                    // Eighth-order recursion: nine feed-forward taps on raw samples 0 to 8 back,
                    // minus eight feedback taps on filtered values 1 to 8 back. Because of the
                    // feedback taps, every earlier filtered slot must already have been written.
                    this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 1.2254131636585e-05 + this._data[this._indexPreviousSampleIndex0] * 9.803305309268e-05 + this._data[this._indexPreviousSampleIndex1] * 0.00034311568582438 + this._data[this._indexPreviousSampleIndex2] * 0.00068623137164876 + this._data[this._indexPreviousSampleIndex3] * 0.00085778921456095 + this._data[this._indexPreviousSampleIndex4] * 0.00068623137164876 + this._data[this._indexPreviousSampleIndex5] * 0.00034311568582438 + this._data[this._indexPreviousSampleIndex6] * 9.803305309268e-05 + this._data[this._indexPreviousSampleIndex7] * 1.2254131636585e-05 - (this._fltData[this._indexPreviousSampleIndex0] * -5.082691067292929 + this._fltData[this._indexPreviousSampleIndex1] * 11.671939441545106 - this._fltData[this._indexPreviousSampleIndex2] * 15.716031988819847 + this._fltData[this._indexPreviousSampleIndex3] * 13.515543856388458 - this._fltData[this._indexPreviousSampleIndex4] * 7.579335682826081 + this._fltData[this._indexPreviousSampleIndex5] * 2.700585579498258 - this._fltData[this._indexPreviousSampleIndex6] * 0.557983022920296 + this._fltData[this._indexPreviousSampleIndex7] * 0.051109942126294);
                }
                else if(this._signalReader.getFrequency() < 6000) {
                    this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 0.00122130219055 + this._data[this._indexPreviousSampleIndex0] * 0.009770417524403 + this._data[this._indexPreviousSampleIndex1] * 0.034196461335411 + this._data[this._indexPreviousSampleIndex2] * 0.068392922670821 + this._data[this._indexPreviousSampleIndex3] * 0.085491153338527 + this._data[this._indexPreviousSampleIndex4] * 0.068392922670821 + this._data[this._indexPreviousSampleIndex5] * 0.034196461335411 + this._data[this._indexPreviousSampleIndex6] * 0.009770417524403 + this._data[this._indexPreviousSampleIndex7] * 0.00122130219055 - (this._fltData[this._indexPreviousSampleIndex0] * -2.18280371723522 + this._fltData[this._indexPreviousSampleIndex1] * 2.990304913083172 - this._fltData[this._indexPreviousSampleIndex2] * 2.530910169286827 + this._fltData[this._indexPreviousSampleIndex3] * 1.500195796490402 - this._fltData[this._indexPreviousSampleIndex4] * 0.60090342497911 + this._fltData[this._indexPreviousSampleIndex5] * 0.160374894400523 - this._fltData[this._indexPreviousSampleIndex6] * 0.02545031672786 + this._fltData[this._indexPreviousSampleIndex7] * 0.001845385035817);
                }
                else {
                    this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 0.015790482894183 + this._data[this._indexPreviousSampleIndex0] * 0.126323863153463 + this._data[this._indexPreviousSampleIndex1] * 0.442133521037121 + this._data[this._indexPreviousSampleIndex2] * 0.884267042074242 + this._data[this._indexPreviousSampleIndex3] * 1.105333802592802 + this._data[this._indexPreviousSampleIndex4] * 0.884267042074242 + this._data[this._indexPreviousSampleIndex5] * 0.442133521037121 + this._data[this._indexPreviousSampleIndex6] * 0.126323863153463 + this._data[this._indexPreviousSampleIndex7] * 0.015790482894183 - (this._fltData[this._indexPreviousSampleIndex0] * 0.703089537654633 + this._fltData[this._indexPreviousSampleIndex1] * 1.260523059873258 + this._fltData[this._indexPreviousSampleIndex2] * 0.553059169732008 + this._fltData[this._indexPreviousSampleIndex3] * 0.392799319753115 + this._fltData[this._indexPreviousSampleIndex4] * 0.09882634346948 + this._fltData[this._indexPreviousSampleIndex5] * 0.030423827492119 + this._fltData[this._indexPreviousSampleIndex6] * 0.003366207326548 + this._fltData[this._indexPreviousSampleIndex7] * 0.000276155609659);
                }
            }
            else if(this._signalReader.getState() == SignalReader.ReaderState.IDLE && this._filterHoldCount == 0 && this._decodingState == 0 || (this._flags & 1) == 1) {
                this._fltData[this._sampleIndex] = this._data[this._sampleIndex];
            }
            else {
                // Same coefficient choice as above; this path also counts down the hold that
                // started with the last preamble.
                if((this._flags & 32) == 32) {
                    this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 1.2254131636585e-05 + this._data[this._indexPreviousSampleIndex0] * 9.803305309268e-05 + this._data[this._indexPreviousSampleIndex1] * 0.00034311568582438 + this._data[this._indexPreviousSampleIndex2] * 0.00068623137164876 + this._data[this._indexPreviousSampleIndex3] * 0.00085778921456095 + this._data[this._indexPreviousSampleIndex4] * 0.00068623137164876 + this._data[this._indexPreviousSampleIndex5] * 0.00034311568582438 + this._data[this._indexPreviousSampleIndex6] * 9.803305309268e-05 + this._data[this._indexPreviousSampleIndex7] * 1.2254131636585e-05 - (this._fltData[this._indexPreviousSampleIndex0] * -5.082691067292929 + this._fltData[this._indexPreviousSampleIndex1] * 11.671939441545106 - this._fltData[this._indexPreviousSampleIndex2] * 15.716031988819847 + this._fltData[this._indexPreviousSampleIndex3] * 13.515543856388458 - this._fltData[this._indexPreviousSampleIndex4] * 7.579335682826081 + this._fltData[this._indexPreviousSampleIndex5] * 2.700585579498258 - this._fltData[this._indexPreviousSampleIndex6] * 0.557983022920296 + this._fltData[this._indexPreviousSampleIndex7] * 0.051109942126294);
                }
                else if(this._signalReader.getFrequency() < 6000) {
                    this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 0.00122130219055 + this._data[this._indexPreviousSampleIndex0] * 0.009770417524403 + this._data[this._indexPreviousSampleIndex1] * 0.034196461335411 + this._data[this._indexPreviousSampleIndex2] * 0.068392922670821 + this._data[this._indexPreviousSampleIndex3] * 0.085491153338527 + this._data[this._indexPreviousSampleIndex4] * 0.068392922670821 + this._data[this._indexPreviousSampleIndex5] * 0.034196461335411 + this._data[this._indexPreviousSampleIndex6] * 0.009770417524403 + this._data[this._indexPreviousSampleIndex7] * 0.00122130219055 - (this._fltData[this._indexPreviousSampleIndex0] * -2.18280371723522 + this._fltData[this._indexPreviousSampleIndex1] * 2.990304913083172 - this._fltData[this._indexPreviousSampleIndex2] * 2.530910169286827 + this._fltData[this._indexPreviousSampleIndex3] * 1.500195796490402 - this._fltData[this._indexPreviousSampleIndex4] * 0.60090342497911 + this._fltData[this._indexPreviousSampleIndex5] * 0.160374894400523 - this._fltData[this._indexPreviousSampleIndex6] * 0.02545031672786 + this._fltData[this._indexPreviousSampleIndex7] * 0.001845385035817);
                }
                else {
                    this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 0.015790482894183 + this._data[this._indexPreviousSampleIndex0] * 0.126323863153463 + this._data[this._indexPreviousSampleIndex1] * 0.442133521037121 + this._data[this._indexPreviousSampleIndex2] * 0.884267042074242 + this._data[this._indexPreviousSampleIndex3] * 1.105333802592802 + this._data[this._indexPreviousSampleIndex4] * 0.884267042074242 + this._data[this._indexPreviousSampleIndex5] * 0.442133521037121 + this._data[this._indexPreviousSampleIndex6] * 0.126323863153463 + this._data[this._indexPreviousSampleIndex7] * 0.015790482894183 - (this._fltData[this._indexPreviousSampleIndex0] * 0.703089537654633 + this._fltData[this._indexPreviousSampleIndex1] * 1.260523059873258 + this._fltData[this._indexPreviousSampleIndex2] * 0.553059169732008 + this._fltData[this._indexPreviousSampleIndex3] * 0.392799319753115 + this._fltData[this._indexPreviousSampleIndex4] * 0.09882634346948 + this._fltData[this._indexPreviousSampleIndex5] * 0.030423827492119 + this._fltData[this._indexPreviousSampleIndex6] * 0.003366207326548 + this._fltData[this._indexPreviousSampleIndex7] * 0.000276155609659);
                }

                if(this._filterHoldCount > 0) {
                    --this._filterHoldCount;
                }
            }

            // Quantize the filtered sample to a high/low level.
            if(this._fltData[this._sampleIndex] >= this._upperQuanThreshold) {
                this._filtEdgeArray[this._sampleIndex] = 32767;
            }
            else if(this._fltData[this._sampleIndex] <= this._lowerQuanThreshold) {
                this._filtEdgeArray[this._sampleIndex] = -32768;
            }
            else {
                // Values inside the band keep the previous level. Example with ±300: the run 500,
                // 100, -100, -400 reads high, high, high, low.
                this._filtEdgeArray[this._sampleIndex] = this._filtEdgeArray[this._indexPreviousSampleIndex0];
            }

            // Remove one-sample glitches.
            if(this._signalReader.getFrequency() < 6000 && (this._flags & 16) != 16) {
                // A lone opposite-level sample one back, between two equal levels, is overwritten.
                // Only the slot one back changes, which is still nine samples ahead of the delayed
                // edge read. Flag 16 turns this off.
                if(this._filtEdgeArray[this._indexPreviousSampleIndex1] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex0] >= 32767 && this._filtEdgeArray[this._sampleIndex] <= -32768) {
                    this._filtEdgeArray[this._indexPreviousSampleIndex0] = -32768;
                }
                else if(this._filtEdgeArray[this._indexPreviousSampleIndex1] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex0] <= -32768 && this._filtEdgeArray[this._sampleIndex] >= 32767) {
                    this._filtEdgeArray[this._indexPreviousSampleIndex0] = 32767;
                }
            }

            // Remove two-sample glitches.
            if(this._signalReader.getFrequency() < 5000) {
                // A two-sample opposite-level run, one and two back, is flattened below a reader
                // frequency of 5000. These slots are still ahead of the delayed read as well.
                if(this._filtEdgeArray[this._indexPreviousSampleIndex2] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex1] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex0] >= 32767 && this._filtEdgeArray[this._sampleIndex] <= -32768) {
                    this._filtEdgeArray[this._indexPreviousSampleIndex0] = -32768;
                    this._filtEdgeArray[this._indexPreviousSampleIndex1] = -32768;
                }
                else if(this._filtEdgeArray[this._indexPreviousSampleIndex2] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex1] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex0] <= -32768 && this._filtEdgeArray[this._sampleIndex] >= 32767) {
                    this._filtEdgeArray[this._indexPreviousSampleIndex0] = 32767;
                    this._filtEdgeArray[this._indexPreviousSampleIndex1] = 32767;
                }
            }
        }
        else if(this._decodeMethod == DecodeMode.MOTOROLA) {
            // This mode uses raw samples; the two-level signal is built by toggling at peaks and
            // is written five slots back, not at the current slot.
            this._fltData[this._sampleIndex] = this._data[this._sampleIndex];
            // Peaks are examined only after the 7-sample lockout has run out.
            if(this._flagTime == 0) {
                // The sample five back must be at least 7000 and no smaller than any of the ten
                // samples around it (0 to 4 back and 6 to 10 back), which makes it the top of an
                // 11-sample window.
                if(this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex9] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex8] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex7] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex6] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex5] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._sampleIndex] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex0] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex1] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex2] && this._fltData[this._indexPreviousSampleIndex4] >= this._fltData[this._indexPreviousSampleIndex3] && this._fltData[this._indexPreviousSampleIndex4] >= 7000 && (this._fltData[this._indexPreviousSampleIndex4] > 0 || this._fltData[getPrevIndexSample(this._sampleIndex, 4, 64)] > 0)) {
                    // A peak arriving 15 to 17 samples after the last toggle is ignored. Example:
                    // with the last toggle at 100, a peak found at 115 keeps the level, while one
                    // at 118 toggles it.
                    if(this._numPoints - this._prev0xFF <= 14 || this._numPoints - this._prev0xFF >= 18) {
                        // The level at the peak becomes the opposite of the level one slot earlier
                        // (six back).
                        if(this._filtEdgeArray[getPrevIndexSample(this._sampleIndex, 6, 64)] >= 0) {
                            this._filtEdgeArray[this._indexPreviousSampleIndex4] = -32768;
                        }
                        else {
                            this._filtEdgeArray[this._indexPreviousSampleIndex4] = 32767;
                        }

                        // Restarts the lockout and records this toggle's time for the spacing
                        // rule.
                        this._flagTime = 7;
                        this._prev0xFF = this._numPoints;
                    }
                    else {
                        // Without a toggle, the slot five back copies the level before it, so the
                        // signal only changes at accepted peaks.
                        this._filtEdgeArray[this._indexPreviousSampleIndex4] = this._filtEdgeArray[getPrevIndexSample(this._sampleIndex, 6, 64)];
                    }
                }
                else {
                    this._filtEdgeArray[this._indexPreviousSampleIndex4] = this._filtEdgeArray[getPrevIndexSample(this._sampleIndex, 6, 64)];
                }
            }
            else {
                this._filtEdgeArray[this._indexPreviousSampleIndex4] = this._filtEdgeArray[getPrevIndexSample(this._sampleIndex, 6, 64)];
                if(this._flagTime > 0) {
                    --this._flagTime;
                }
            }
        }
        else if(this._decodeMethod == DecodeMode.NexusOneWithOldSwiper) {
            // Full-scale glitches are removed from a copy of the raw samples, one and two back,
            // before anything reads those slots.
            this._deglitchedData[this._sampleIndex] = this._data[this._sampleIndex];
            // Only samples at exactly -32768 or 32767 take part, so this matches clipped square
            // input.
            if(this._deglitchedData[this._indexPreviousSampleIndex1] <= -32768 && this._deglitchedData[this._indexPreviousSampleIndex0] >= 32767 && this._deglitchedData[this._sampleIndex] <= -32768) {
                this._deglitchedData[this._indexPreviousSampleIndex0] = -32768;
            }
            else if(this._deglitchedData[this._indexPreviousSampleIndex1] >= 32767 && this._deglitchedData[this._indexPreviousSampleIndex0] <= -32768 && this._deglitchedData[this._sampleIndex] >= 32767) {
                this._deglitchedData[this._indexPreviousSampleIndex0] = 32767;
            }

            if(this._deglitchedData[this._indexPreviousSampleIndex2] <= -32768 && this._deglitchedData[this._indexPreviousSampleIndex1] >= 32767 && this._deglitchedData[this._indexPreviousSampleIndex0] >= 32767 && this._deglitchedData[this._sampleIndex] <= -32768) {
                this._deglitchedData[this._indexPreviousSampleIndex0] = -32768;
                this._deglitchedData[this._indexPreviousSampleIndex1] = -32768;
            }
            else if(this._deglitchedData[this._indexPreviousSampleIndex2] >= 32767 && this._deglitchedData[this._indexPreviousSampleIndex1] <= -32768 && this._deglitchedData[this._indexPreviousSampleIndex0] <= -32768 && this._deglitchedData[this._sampleIndex] >= 32767) {
                this._deglitchedData[this._indexPreviousSampleIndex0] = 32767;
                this._deglitchedData[this._indexPreviousSampleIndex1] = 32767;
            }

            // Filtering runs three slots back, on deglitched samples 3 to 11 back and filtered
            // values 4 to 11 back, so the glitch edits on slots one and two back are already done.
            this._fltData[this._indexPreviousSampleIndex2] = this._deglitchedData[this._indexPreviousSampleIndex2] * 0.00122130219055 + this._deglitchedData[this._indexPreviousSampleIndex3] * 0.009770417524403 + this._deglitchedData[this._indexPreviousSampleIndex4] * 0.034196461335411 + this._deglitchedData[this._indexPreviousSampleIndex5] * 0.068392922670821 + this._deglitchedData[this._indexPreviousSampleIndex6] * 0.085491153338527 + this._deglitchedData[this._indexPreviousSampleIndex7] * 0.068392922670821 + this._deglitchedData[this._indexPreviousSampleIndex8] * 0.034196461335411 + this._deglitchedData[this._indexPreviousSampleIndex9] * 0.009770417524403 + this._deglitchedData[this._indexPreviousSampleIndex10] * 0.00122130219055 - (this._fltData[this._indexPreviousSampleIndex3] * -2.18280371723522 + this._fltData[this._indexPreviousSampleIndex4] * 2.990304913083172 - this._fltData[this._indexPreviousSampleIndex5] * 2.530910169286827 + this._fltData[this._indexPreviousSampleIndex6] * 1.500195796490402 - this._fltData[this._indexPreviousSampleIndex7] * 0.60090342497911 + this._fltData[this._indexPreviousSampleIndex8] * 0.160374894400523 - this._fltData[this._indexPreviousSampleIndex9] * 0.02545031672786 + this._fltData[this._indexPreviousSampleIndex10] * 0.001845385035817);
            // Quantizes the slot three back with the hysteresis band, falling back on the level
            // four back.
            if(this._fltData[this._indexPreviousSampleIndex2] >= this._upperQuanThreshold) {
                this._filtEdgeArray[this._indexPreviousSampleIndex2] = 32767;
            }
            else if(this._fltData[this._indexPreviousSampleIndex2] <= this._lowerQuanThreshold) {
                this._filtEdgeArray[this._indexPreviousSampleIndex2] = -32768;
            }
            else {
                this._filtEdgeArray[this._indexPreviousSampleIndex2] = this._filtEdgeArray[this._indexPreviousSampleIndex3];
            }

            // Glitch removal on the quantized signal, four and five back. These are the deepest
            // rewrites, still ahead of the read ten back.
            if(this._filtEdgeArray[this._indexPreviousSampleIndex4] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex3] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex2] <= -32768) {
                this._filtEdgeArray[this._indexPreviousSampleIndex3] = -32768;
            }
            else if(this._filtEdgeArray[this._indexPreviousSampleIndex4] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex3] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex2] >= 32767) {
                this._filtEdgeArray[this._indexPreviousSampleIndex3] = 32767;
            }

            if(this._filtEdgeArray[this._indexPreviousSampleIndex5] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex4] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex3] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex2] <= -32768) {
                this._filtEdgeArray[this._indexPreviousSampleIndex3] = -32768;
                this._filtEdgeArray[this._indexPreviousSampleIndex4] = -32768;
            }
            else if(this._filtEdgeArray[this._indexPreviousSampleIndex5] >= 32767 && this._filtEdgeArray[this._indexPreviousSampleIndex4] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex3] <= -32768 && this._filtEdgeArray[this._indexPreviousSampleIndex2] >= 32767) {
                this._filtEdgeArray[this._indexPreviousSampleIndex3] = 32767;
                this._filtEdgeArray[this._indexPreviousSampleIndex4] = 32767;
            }
        }
        else if(this._decodeMethod == DecodeMode.DiffNew2K) {
            // Filters the raw sample with the DiffNew2K coefficient set; the slope is the
            // difference to the filtered value two back.
            this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 5.6153572214e-05 + this._data[this._indexPreviousSampleIndex0] * 0.00044922857771 + this._data[this._indexPreviousSampleIndex1] * 0.001572300021984 + this._data[this._indexPreviousSampleIndex2] * 0.003144600043967 + this._data[this._indexPreviousSampleIndex3] * 0.003930750054959 + this._data[this._indexPreviousSampleIndex4] * 0.003144600043967 + this._data[this._indexPreviousSampleIndex5] * 0.001572300021984 + this._data[this._indexPreviousSampleIndex6] * 0.00044922857771 + this._data[this._indexPreviousSampleIndex7] * 5.6153572214e-05 - (this._fltData[this._indexPreviousSampleIndex0] * -4.355808286466951 + this._fltData[this._indexPreviousSampleIndex1] * 8.818291617321238 - this._fltData[this._indexPreviousSampleIndex2] * 10.652441899879769 + this._fltData[this._indexPreviousSampleIndex3] * 8.326165573036315 - this._fltData[this._indexPreviousSampleIndex4] * 4.286901445233071 + this._fltData[this._indexPreviousSampleIndex5] * 1.414001912920507 - this._fltData[this._indexPreviousSampleIndex6] * 0.272318832763285 + this._fltData[this._indexPreviousSampleIndex7] * 0.023386675551722);
            this._freqDiffDiffFreq[this._sampleIndex] = ((int)(this._fltData[this._sampleIndex] - this._fltData[this._indexPreviousSampleIndex1]));
            this._freqDiffAbsDiffFreq[this._sampleIndex] = Math.abs(this._freqDiffDiffFreq[this._sampleIndex]);
            // The marker five back is cleared each call and set again only if that slot is a slope
            // peak.
            this._freqDiffLowerPeakFlag[this._indexPreviousSampleIndex4] = 0;
            // The absolute slope five back must be at least 100 and no smaller than the slopes 0,
            // 1, 2, 8, 9 and 10 back, while the counter is 0.
            if(this._freqDiffCounter == 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] >= 100 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex7] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex8] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex9] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex1] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex0] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._sampleIndex] >= 0) {
                this._freqDiffLowerPeakFlag[this._indexPreviousSampleIndex4] = 1;
                // The counter is set to 8 and decremented in the same call, so the next peak can
                // come 8 samples later at the earliest.
                this._freqDiffCounter = 8;
            }

            if(this._freqDiffCounter > 0) {
                --this._freqDiffCounter;
            }

            // Signed slope at a marked peak, and 0 elsewhere.
            this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4] = this._freqDiffLowerPeakFlag[this._indexPreviousSampleIndex4] * this._freqDiffDiffFreq[this._indexPreviousSampleIndex4];
            // Each slot is cleared one call after being read at 30 back, so values from the
            // previous pass of the ring cannot come back.
            this._freqDiffUpperPeakVal[getPrevIndexSample(this._sampleIndex, 31, 64)] = 0;
            // Measured before this call's peak is recorded, so it is the gap since the previous
            // kept peak.
            this._freqDiffPrevTime = this._numPoints - this._freqDiffPrevUpperThresholdPoint;
            // A positive peak replaces an earlier positive peak kept within 30 samples by zeroing
            // it, so only the latest of a same-sign run survives.
            if(this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4] > 0) {
                this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4] = this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4];
                if(this._freqDiffFlag > 0 && this._freqDiffPrevTime <= 30) {
                    this._freqDiffUpperPeakVal[this._freqDiffFlagIndex] = 0;
                }

                this._freqDiffFlag = this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4];
                this._freqDiffFlagIndex = this._indexPreviousSampleIndex4;
                this._freqDiffPrevUpperThresholdPoint = this._numPoints;
            }
            else if(this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4] < 0) {
                this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4] = this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4];
                if(this._freqDiffFlag < 0 && this._freqDiffPrevTime <= 30) {
                    this._freqDiffUpperPeakVal[this._freqDiffFlagIndex] = 0;
                }

                this._freqDiffFlag = this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4];
                this._freqDiffFlagIndex = this._indexPreviousSampleIndex4;
                this._freqDiffPrevUpperThresholdPoint = this._numPoints;
            }

            // After 30 samples the last sign is forgotten. Because the gap was measured before
            // recording, a peak that follows a gap of more than 30 samples also leaves the flag at
            // 0.
            if(this._freqDiffPrevTime > 30) {
                this._freqDiffFlag = 0;
            }

            // Output reads peaks 30 samples late, which gives later same-sign peaks time to cancel
            // earlier ones. A positive peak sets high, a negative peak sets low, and otherwise the
            // level holds.
            if(this._freqDiffUpperPeakVal[getPrevIndexSample(this._sampleIndex, 30, 64)] > 0) {
                this._filtEdgeArray[this._sampleIndex] = 32767;
            }
            else if(this._freqDiffUpperPeakVal[getPrevIndexSample(this._sampleIndex, 30, 64)] < 0) {
                this._filtEdgeArray[this._sampleIndex] = -32768;
            }
            else {
                this._filtEdgeArray[this._sampleIndex] = this._filtEdgeArray[this._indexPreviousSampleIndex0];
            }
        }
        else if(this._decodeMethod == DecodeMode.DiffNew4K) {
            // Same scheme as DiffNew2K, with its own coefficients; the slope spans three samples.
            this._fltData[this._sampleIndex] = this._data[this._sampleIndex] * 0.000189134728832 + this._data[this._indexPreviousSampleIndex0] * 0.00151307783066 + this._data[this._indexPreviousSampleIndex1] * 0.005295772407309 + this._data[this._indexPreviousSampleIndex2] * 0.010591544814617 + this._data[this._indexPreviousSampleIndex3] * 0.013239431018271 + this._data[this._indexPreviousSampleIndex4] * 0.010591544814617 + this._data[this._indexPreviousSampleIndex5] * 0.005295772407309 + this._data[this._indexPreviousSampleIndex6] * 0.00151307783066 + this._data[this._indexPreviousSampleIndex7] * 0.000189134728832 - (this._fltData[this._indexPreviousSampleIndex0] * -3.630227895916819 + this._fltData[this._indexPreviousSampleIndex1] * 6.428098786417692 - this._fltData[this._indexPreviousSampleIndex2] * 6.942983628806667 + this._fltData[this._indexPreviousSampleIndex3] * 4.932067023910494 - this._fltData[this._indexPreviousSampleIndex4] * 2.335152309910459 + this._fltData[this._indexPreviousSampleIndex5] * 0.715004275771348 - this._fltData[this._indexPreviousSampleIndex6] * 0.128800362342363 + this._fltData[this._indexPreviousSampleIndex7] * 0.01041260145788);
            this._freqDiffDiffFreq[this._sampleIndex] = ((int)(this._fltData[this._sampleIndex] - this._fltData[this._indexPreviousSampleIndex2]));
            this._freqDiffAbsDiffFreq[this._sampleIndex] = Math.abs(this._freqDiffDiffFreq[this._sampleIndex]);
            this._freqDiffLowerPeakFlag[this._indexPreviousSampleIndex4] = 0;
            // Here the peak five back is compared with the slopes 2, 3, 7 and 8 back, and the
            // counter of 4 allows peaks 4 samples apart.
            if(this._freqDiffCounter == 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] >= 100 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex6] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex7] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex2] >= 0 && this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex4] - this._freqDiffAbsDiffFreq[this._indexPreviousSampleIndex1] >= 0) {
                this._freqDiffLowerPeakFlag[this._indexPreviousSampleIndex4] = 1;
                this._freqDiffCounter = 4;
            }

            if(this._freqDiffCounter > 0) {
                --this._freqDiffCounter;
            }

            // The peak bookkeeping and the 30-sample-late output match the DiffNew2K branch.
            this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4] = this._freqDiffLowerPeakFlag[this._indexPreviousSampleIndex4] * this._freqDiffDiffFreq[this._indexPreviousSampleIndex4];
            this._freqDiffUpperPeakVal[getPrevIndexSample(this._sampleIndex, 31, 64)] = 0;
            this._freqDiffPrevTime = this._numPoints - this._freqDiffPrevUpperThresholdPoint;
            if(this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4] > 0) {
                this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4] = this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4];
                if(this._freqDiffFlag > 0 && this._freqDiffPrevTime <= 30) {
                    this._freqDiffUpperPeakVal[this._freqDiffFlagIndex] = 0;
                }

                this._freqDiffFlag = this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4];
                this._freqDiffFlagIndex = this._indexPreviousSampleIndex4;
                this._freqDiffPrevUpperThresholdPoint = this._numPoints;
            }
            else if(this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4] < 0) {
                this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4] = this._freqDiffLowerPeakVal[this._indexPreviousSampleIndex4];
                if(this._freqDiffFlag < 0 && this._freqDiffPrevTime <= 30) {
                    this._freqDiffUpperPeakVal[this._freqDiffFlagIndex] = 0;
                }

                this._freqDiffFlag = this._freqDiffUpperPeakVal[this._indexPreviousSampleIndex4];
                this._freqDiffFlagIndex = this._indexPreviousSampleIndex4;
                this._freqDiffPrevUpperThresholdPoint = this._numPoints;
            }

            if(this._freqDiffPrevTime > 30) {
                this._freqDiffFlag = 0;
            }

            if(this._freqDiffUpperPeakVal[getPrevIndexSample(this._sampleIndex, 30, 64)] > 0) {
                this._filtEdgeArray[this._sampleIndex] = 32767;
            }
            else if(this._freqDiffUpperPeakVal[getPrevIndexSample(this._sampleIndex, 30, 64)] < 0) {
                this._filtEdgeArray[this._sampleIndex] = -32768;
            }
            else {
                this._filtEdgeArray[this._sampleIndex] = this._filtEdgeArray[this._indexPreviousSampleIndex0];
            }
        }

        // Compares the level ten back with the level eleven back. The ten-sample lag lets every
        // front end finish its rewrites of recent slots first; the deepest rewrite is five back.
        if(this._filtEdgeArray[this._delayedSampleIndex] > this._filtEdgeArray[this._freqDiffIndexPreviousSampleIndex1]) {
            this._state = EdgeState.RAISING;
        }
        else if(this._filtEdgeArray[this._delayedSampleIndex] < this._filtEdgeArray[this._freqDiffIndexPreviousSampleIndex1]) {
            this._state = EdgeState.FALLING;
        }
        else {
            this._state = EdgeState.NO_EDGE;
        }

        // Only an edge opposite to the last counted one is timed; a second edge in the same
        // direction is ignored.
        if(this._state == EdgeState.RAISING && this._prevState == EdgeState.FALLING || this._state == EdgeState.FALLING && this._prevState == EdgeState.RAISING) {
            // Example: the last edge at point 1000 and this one at 1012 give an interval of 12.
            this._numPointsSinceLastEdge = ((int)(this._numPoints - this._lastEdgePoint));
            this._numPointsWithoutEdge = 0;
            // The label allows early exits once DATA has started, while the edge bookkeeping after
            // the block still runs.
            edgeHandling: {
                if(this._signalReader.getState() == SignalReader.ReaderState.IDLE) {
                    // A preamble starts when the last two intervals are each a half period and
                    // together make a full period.
                    if(this.isPreamblePulse(this._numPointsSinceLastEdge + this._numPointsSinceLastEdgePrev) && this.isDataPulse(this._numPointsSinceLastEdge) && this.isDataPulse(this._numPointsSinceLastEdgePrev)) {
                        this._signalReader.setState(SignalReader.ReaderState.PREAMBLE);
                        this._preambleEdgeCount = 0;
                        // Thresholds, extremes and the width average all restart for the new
                        // preamble.
                        this.InitUpperLowerQuanThreshold(true);
                        this.InitArray();
                        // Without this hold, a drop back to IDLE would switch NORMAL mode (when
                        // flag 2 is clear) straight back to raw pass-through.
                        this._filterHoldCount = 150;
                    }
                    else {
                        // Any other interval keeps the decoder idle and restores the ±300 band,
                        // while keeping the stored extremes.
                        this._signalReader.setState(SignalReader.ReaderState.IDLE);
                        this.InitUpperLowerQuanThreshold(false);
                    }
                }
                else if(this._signalReader.getState() == SignalReader.ReaderState.PREAMBLE) {
                    // Sum of the latest interval and the one before it, tested against the range
                    // from maxPeriod to minDoublePeriod.
                    double periodSum = this._numPointsSinceLastEdge + this._numPointsSinceLastEdgePrev;
                    boolean inPeriodRange = periodSum >= this._signalReader.getMaxPeriod() && periodSum <= this._signalReader.getMinDoublePeriod();

                    // DATA begins on a half-then-full interval pair whose sum falls in that range.
                    // It also needs either 48 or more preamble edges with the running width
                    // average inside the reader's limits, or _decodingState 2 with
                    // _swiperPreambleEdgeCount above 0.
                    if(inPeriodRange && this.isPreamblePulse(this._numPointsSinceLastEdge) && this.isDataPulse(this._numPointsSinceLastEdgePrev) && (this._preambleEdgeCount >= 48 && this._average >= this._signalReader.getMinAverage() && this._average <= this._signalReader.getMaxAverage() || this._decodingState == 2 && this._swiperPreambleEdgeCount > 0)) {
                        // The starting level is 1, so a first toggle emits 0 and a first pair of
                        // half periods emits 1.
                        this._prevBit = 1;
                        this._signalReader.setState(SignalReader.ReaderState.DATA);
                        // The band is fixed from the preamble extremes before any data interval is
                        // quantized.
                        this.updateUpperLowerQuanThreshold();
                        int i = 0;
                        // Clearing the ring keeps intervals from an earlier data run out of the
                        // first patterns.
                        while(i < 20) {
                            this._duration[i] = 0;
                            ++i;
                        }

                        this._durationPos = 0;
                        this._durationStart = 0;
                        // State 1 advances to 2 here, which allows the shortcut entry condition
                        // above.
                        if(this._decodingState == 1) {
                            this._decodingState = 2;
                        }

                        // While the count is positive it drops by one and _decodingState is kept;
                        // otherwise _decodingState returns to 0. Both exits skip the preamble
                        // counting below, so the starting edge is not also counted as a preamble
                        // edge.
                        if(this._swiperPreambleEdgeCount > 0) {
                            --this._swiperPreambleEdgeCount;
                            break edgeHandling;
                        }

                        this._decodingState = 0;
                        break edgeHandling;
                    }

                    // Two intervals making a full period count as one more preamble edge; any
                    // other interval returns to IDLE.
                    if(this.isPreamblePulse(this._numPointsSinceLastEdge + this._numPointsSinceLastEdgePrev)) {
                        ++this._preambleEdgeCount;
                        this.setUpperLowerThreshold();
                        // _fallPosition reaches 21 after 21 maxima since the last rewind, and it
                        // stays there until the next falling edge, so the band may be recomputed
                        // on several edges in a row.
                        if(this._fallPosition == 21) {
                            this.updateUpperLowerQuanThreshold();
                        }

                        // Half-period pulses outside the expected range are stored as 9999.
                        int pulseWidth = this._numPointsSinceLastEdge;
                        // Example with a bit period of 25: minHalf is 8 and maxHalf is 16, giving
                        // lowerLimit min(8, 23) = 8 and upperLimit max(16, 27) = 27, so widths
                        // from 8 to 27 are kept.
                        int minHalf = (int)(this._signalReader.getBitPeriod() * 0.7 / 2.0);
                        int maxHalf = (int)(this._signalReader.getBitPeriod() * 1.3 / 2.0);
                        int period = (int)this._signalReader.getBitPeriod();
                        int lowerLimit = minHalf > period - 2 ? period - 2 : minHalf;
                        int upperLimit = maxHalf < period + 2 ? period + 2 : maxHalf;
                        if(pulseWidth < lowerLimit || pulseWidth > upperLimit) {
                            pulseWidth = 9999;
                        }

                        // The width in this slot from 48 edges ago leaves the total before the new
                        // width enters.
                        this._arrayTotal -= this._array[this._arrayIndex];
                        this._arrayTotal += pulseWidth;
                        this._array[this._arrayIndex] = pulseWidth;
                        // The divisor is 48 even before 48 widths are stored, so early averages
                        // are low; a single 9999 adds about 208 to the average.
                        this._average = (((double)this._arrayTotal)) / 48;
                        this._arrayIndex = nextIndex(this._arrayIndex, 48);
                    }
                    else {
                        this._signalReader.setState(SignalReader.ReaderState.IDLE);
                        this.InitUpperLowerQuanThreshold(false);
                    }
                }
                else if(this._signalReader.getState() == SignalReader.ReaderState.DATA) {
                    // Every data-state edge stores its interval; bits are emitted only once enough
                    // intervals are pending.
                    this._duration[this._durationPos] = this._numPointsSinceLastEdge;
                    this._fourDataStart = this._durationStart;
                    this._fourDataEnd = nextIndex(this._fourDataStart, 20);
                    this._pulseLength1 = nextIndex(this._fourDataEnd, 20);
                    this._pulseLength2 = nextIndex(this._pulseLength1, 20);
                    // The pending count wraps with the ring. Example: start 18 and write position
                    // 3 give 3 + 20 - 18 = 5.
                    if(this._durationPos < this._durationStart) {
                        this._pulseLength3 = this._durationPos + 20 - this._durationStart;
                    }
                    else {
                        this._pulseLength3 = this._durationPos - this._durationStart;
                    }

                    // Waits for at least five pending intervals, so the longest pattern (four
                    // intervals) can always be tested.
                    if(this._pulseLength3 >= 5) {
                        // Patterns are tried from the most intervals to the fewest. Argument 0
                        // means two half-period intervals and argument 1 means one full-period
                        // interval; four halves summing to a double period give two 0s.
                        if(this.isLongPulse(this._duration[this._fourDataStart] + this._duration[this._fourDataEnd] + this._duration[this._pulseLength1] + this._duration[this._pulseLength2])) {
                            this.proc1Bit(0);
                            this.proc1Bit(0);
                        }
                        else if(this.isLongPulse(this._duration[this._fourDataStart] + this._duration[this._fourDataEnd] + this._duration[this._pulseLength1]) && this.isWithinScaledRange(this._duration[this._fourDataStart], 0.2, 0.8) && this.isWithinScaledRange(this._duration[this._fourDataEnd], 0.2, 0.8) && this.isWithinScaledRange(this._duration[this._pulseLength1], 0.7, 1.3)) {
                            this.proc1Bit(0);
                            this.proc1Bit(1);
                        }
                        else if(this.isLongPulse(this._duration[this._fourDataStart] + this._duration[this._fourDataEnd] + this._duration[this._pulseLength1]) && this.isWithinScaledRange(this._duration[this._fourDataStart], 0.7, 1.3) && this.isWithinScaledRange(this._duration[this._fourDataEnd], 0.2, 0.8) && this.isWithinScaledRange(this._duration[this._pulseLength1], 0.2, 0.8)) {
                            this.proc1Bit(1);
                            this.proc1Bit(0);
                        }
                        else if(this.isLongPulse(this._duration[this._fourDataStart] + this._duration[this._fourDataEnd]) && this.isWithinScaledRange(this._duration[this._fourDataStart], 0.7, 1.3) && this.isWithinScaledRange(this._duration[this._fourDataEnd], 0.7, 1.3)) {
                            this.proc1Bit(1);
                            this.proc1Bit(1);
                        }
                        else if(this.isPreamblePulse(this._duration[this._fourDataStart] + this._duration[this._fourDataEnd])) {
                            this.proc1Bit(0);
                        }
                        else if(this.isPreamblePulse(this._duration[this._fourDataStart])) {
                            this.proc1Bit(1);
                        }
                        else if(this.isWithinScaledRange(this._duration[this._fourDataStart], 0.75, 2)) {
                            this.proc1Bit(1);
                        }
                        else if(this.isPreamblePulse(this._duration[this._fourDataEnd] + this._duration[this._pulseLength1])) {
                            this.proc1Bit(1);
                            this.proc1Bit(0);
                        }
                        else if(this.isWithinScaledRange(this._duration[this._fourDataEnd], 0.75, 2)) {
                            this.proc1Bit(1);
                            this.proc1Bit(1);
                        }
                        else {
                            // An interval sequence that matches no pattern ends the data run, and
                            // the decoder returns to IDLE.
                            this._signalReader.setState(SignalReader.ReaderState.IDLE);
                            this.InitUpperLowerQuanThreshold(false);
                        }
                    }

                    // Advanced after the match attempt, so the interval just written was already
                    // counted as pending.
                    this._durationPos = nextIndex(this._durationPos, 20);
                    // Extremes keep being recorded during data, so the band follows changes in
                    // signal level.
                    this.setUpperLowerThreshold();
                    if(this._fallPosition == 21) {
                        this.updateUpperLowerQuanThreshold();
                    }
                }
            }

            // Every counted edge becomes the reference for the next interval, and its interval
            // becomes the previous one.
            this._lastEdgePoint = this._numPoints;
            this._prevState = this._state;
            this._numPointsSinceLastEdgePrev = this._numPointsSinceLastEdge;
        }
        else if(this._state != EdgeState.NO_EDGE && this._prevState == EdgeState.NO_EDGE) {
            this._lastEdgePoint = this._numPoints;
            this._prevState = this._state;
            this._numPointsSinceLastEdgePrev = 99999;
            this._signalReader.setState(SignalReader.ReaderState.IDLE);
            this.InitUpperLowerQuanThreshold(false);
        }

        // The count is reset to 0 on a counted edge and then incremented here, so it counts
        // samples since that edge.
        ++this._numPointsWithoutEdge;
        if(this._numPointsWithoutEdge > this._signalReader.getMaxPointsWithoutEdge()) {
            this._numPointsWithoutEdge = 0;
            this._signalReader.setState(SignalReader.ReaderState.IDLE);
            this.InitUpperLowerQuanThreshold(false);
        }

        // The lagged indices shift by one slot, in this order, so each index takes the old value
        // of the one before it before _sampleIndex moves.
        this._indexPreviousSampleIndex10 = this._indexPreviousSampleIndex9;
        this._indexPreviousSampleIndex9 = this._indexPreviousSampleIndex8;
        this._indexPreviousSampleIndex8 = this._indexPreviousSampleIndex7;
        this._indexPreviousSampleIndex7 = this._indexPreviousSampleIndex6;
        this._indexPreviousSampleIndex6 = this._indexPreviousSampleIndex5;
        this._indexPreviousSampleIndex5 = this._indexPreviousSampleIndex4;
        this._indexPreviousSampleIndex4 = this._indexPreviousSampleIndex3;
        this._indexPreviousSampleIndex3 = this._indexPreviousSampleIndex2;
        this._indexPreviousSampleIndex2 = this._indexPreviousSampleIndex1;
        this._indexPreviousSampleIndex1 = this._indexPreviousSampleIndex0;
        this._indexPreviousSampleIndex0 = this._sampleIndex;
        if(this._sampleIndex < 63) {
            ++this._sampleIndex;
        }
        else {
            this._sampleIndex = 0;
        }

        // The edge comparison slot becomes the old delayed slot, keeping the two one apart and the
        // delayed slot ten behind _sampleIndex.
        this._freqDiffIndexPreviousSampleIndex1 = this._delayedSampleIndex;
        ++this._delayedSampleIndex;
        if(this._delayedSampleIndex >= 64) {
            this._delayedSampleIndex = 0;
        }

        ++this._numPoints;
        // The completion flag comes from the reader, which receives bits through addBit.
        return this._signalReader.isComplete();
    }

    /**
     * Returns whatever the reader has assembled; it is meaningful once processSample has returned
     * true.
     */
    final byte[] getDecodedData() {
        return this._signalReader.getDecodedData();
    }

    // The ring buffers are always 64 long, so the size argument is not used.
    private static int getPrevIndexSample(int index, int offset, int size) {
        // Java's % keeps the sign of the dividend, so the second step is needed. Example: index 3
        // with offset 10 gives -7, plus 64 gives 57, and 57 % 64 is 57; for index 20 with offset
        // 4, the result 80 % 64 gives 16.
        return ((index - offset) % 64 + 64) % 64;
    }

    private boolean isWithinScaledRange(double value, double lowFactor, double highFactor) {
        // Inclusive bounds in bit periods. Example: a bit period of 25 with factors 0.2 and 0.8
        // accepts 5 to 20.
        return value >= this._signalReader.getBitPeriod() * lowFactor && value <= this._signalReader.getBitPeriod() * highFactor;
    }

    private boolean isPreamblePulse(double length) {
        // A full-period test with inclusive bounds from the reader.
        return length >= this._signalReader.getMinPeriod() && length <= this._signalReader.getMaxPeriod();
    }

    private boolean isDataPulse(double length) {
        // A half-period test; minPeriod is the upper bound here and the lower bound of the
        // full-period test, so a length equal to it passes both.
        return length >= this._signalReader.getMinHalfPeriod() && length <= this._signalReader.getMinPeriod();
    }

    private boolean isLongPulse(double length) {
        // A double-period test, used for interval groups that together span two bit periods.
        return length >= this._signalReader.getMinDoublePeriod() && length <= this._signalReader.getMaxDoublePeriod();
    }

    /**
     * Argument 0 repeats the previous level and consumes two intervals; argument 1 flips the level
     * and consumes one. The output bit therefore encodes whether the level changed, not the
     * interval type.
     */
    private void proc1Bit(int bit) {
        if(bit == 0) {
            // _prevBit stays as it is, because a repeated level does not change it.
            this._currBit = this._prevBit;
            this._signalReader.addBit(this._currBit);
            this._durationStart = nextIndex(this._durationStart, 20);
            this._durationStart = nextIndex(this._durationStart, 20);
        }
        else if(bit == 1) {
            // Toggling flips between 0 and 1; the no-level marker 2 stays 2.
            if(this._prevBit == 0) {
                this._currBit = 1;
            }
            else if(this._prevBit == 1) {
                this._currBit = 0;
            }
            else {
                this._currBit = 2;
            }

            this._signalReader.addBit(this._currBit);
            this._prevBit = this._currBit;
            this._durationStart = nextIndex(this._durationStart, 20);
        }
    }

    /**
     * Increments and wraps to 0 at size. Example: with size 20, index 19 becomes 0.
     */
    private static int nextIndex(int index, int size) {
        ++index;
        if(index >= size) {
            index = 0;
        }

        return index;
    }
}
