/* STAND-IN: the engine version that both stand-in libraries report (major.minor.patch). */
#define ENGINE_VERSION "3.5.0"
